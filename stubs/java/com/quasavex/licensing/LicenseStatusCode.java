// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.licensing;

public enum LicenseStatusCode {
    LicenseStatus_LicenseValid,
    LicenseStatus_LicenseInvalid,
    LicenseStatus_ActivationFailed
}
