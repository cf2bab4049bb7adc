/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): what a bound AndroidUpnpServiceImpl offers.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {
    Registry getRegistry();
}
