package com.lorsalia.stubs;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone the app runs on: what Robolectric's phone lacks by default (the BLE
 * feature, Bluetooth switched on, the location permission the user grants at first start, and the
 * manifest's services running for bindService).
 */
public final class Phone {
    private Phone() {
    }

    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Every manifest service is created and bound here at once, with its own Intent.
            // Android creates a service only at its first bindService and passes onBind the
            // caller's Intent.
            Service service = Robolectric.setupService(Class.forName(info.name).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name),
                    service.onBind(new Intent(app, service.getClass())));
        }
        return app;
    }
}
