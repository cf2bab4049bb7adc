/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): the service that owns the registry. Its binder
 * serves the in-memory registry; nothing is announced on the network (no SSDP). Destroying the
 * service (last unbind) removes the local devices, as the real stack's shutdown does.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    protected Registry registry;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        registry.removeAllLocalDevices();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        public Registry getRegistry() {
            return registry;
        }
    }
}
