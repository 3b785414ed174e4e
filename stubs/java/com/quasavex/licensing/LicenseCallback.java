// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.licensing;

/**
 * Answers of the licence calls, on the main looper.
 */
public interface LicenseCallback {
    void onActivationResult(LicenseStatusCode licenseStatusCode);

    void onDeviceIDResult(int resultCode, String deviceID);
}
