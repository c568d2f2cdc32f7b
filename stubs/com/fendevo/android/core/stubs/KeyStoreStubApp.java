// Stand-in for the device: the LibraryApp that Robolectric starts (robolectric.properties), with
// FakeAndroidKeyStore in place of the device's AndroidKeyStore before the biometrics module makes its key.
package com.fendevo.android.core.stubs;

import com.codingdutchmen.incrowd.android.framework.app.LibraryApp;

public class KeyStoreStubApp extends LibraryApp {
    @Override
    public void onCreate() {
        FakeAndroidKeyStore.install();
        super.onCreate();
    }
}
