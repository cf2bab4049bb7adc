/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): the LastChange state variable of a service. No
 * events are sent (there is no GENA eventing); control points read state through the Get* actions.
 */
package org.fourthline.cling.support.lastchange;

public class LastChange {
}
