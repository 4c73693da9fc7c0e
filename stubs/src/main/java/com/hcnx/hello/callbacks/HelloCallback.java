/*
 * Stand-in for the Hello push SDK's HelloCallback: told once a registration request has finished.
 * Written from this app's calls, not the vendor's code.
 */
package com.hcnx.hello.callbacks;

public interface HelloCallback {

    /**
     * @param isSuccess whether the device was registered
     * @param hospitalNetId the id given to the device, or null when not registered
     * @param errorCode why registration failed, or null on success
     */
    void onRequestFinished(boolean isSuccess, String hospitalNetId, Integer errorCode);
}
