/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): a local service: its type (e.g. "AVTransport")
 * and the object whose methods answer its actions.
 */
package org.fourthline.cling.model.meta;

public class LocalService<T> {
    private final String serviceType;
    private final T implementation;

    public LocalService(String serviceType, T implementation) {
        this.serviceType = serviceType;
        this.implementation = implementation;
    }

    public String getServiceType() {
        return serviceType;
    }

    public T getImplementation() {
        return implementation;
    }
}
