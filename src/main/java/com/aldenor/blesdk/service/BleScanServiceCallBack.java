/*
 * Receives the scan service's start result and its destruction notice.
 */
package com.aldenor.blesdk.service;

public interface BleScanServiceCallBack {

    void onErrorStartScan(final String error);
    void onSuccessStartScan();
    void onScanServiceDestroyed();

}
