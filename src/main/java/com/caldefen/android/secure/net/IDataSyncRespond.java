/*
 * Callbacks through which a data-sync check asks for app, device or threat information to be sent
 * again.
 */
package com.caldefen.android.secure.net;

/**
 * Told which data the server asks to be sent again after a data-sync check.
 */
public interface IDataSyncRespond {
    void onRequestAppInfoSync();

    void onRequestDeviceInfoSync();

    void onRequestThreatInfoSync(int fullList);
}
