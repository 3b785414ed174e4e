/*
 * Gson target for a license backup reply; success stays false when the JSON lacks the field.
 */
package com.calveria.originalscanner.network.auth.bean;

public class BackupLicenseResponse {

    /**
     * success : True   是否备份成功
     */

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "BackupLicenseResponse{" +
                "success=" + success +
                '}';
    }
}
