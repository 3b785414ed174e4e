/*
 * Holds the parsed reply of the license verification call. pass and acted choose the branch
 * ActiveDeviceActivity takes, d1 and sig feed LicenseManager.verifySignature, and lic carries the
 * license payload. The no-arg constructor and setters let a JSON mapper fill it field by field.
 */
package com.calveria.originalscanner.network.auth.bean;

public class VerifyLicenseResponse {

    /**
     * pass : True      是否鉴权通过
     * acted : False    是否已经激活
     * d1 :             参与签名的数据
     * lic :            已激活时返回License文件
     * sig :            签名
     */

    private boolean pass;
    /**
     * When true, lic is Base64 text that ActiveDeviceActivity passes to decodeLicense. When false,
     * lic is handed to DESUtils.decrypt instead.
     */
    private boolean acted;
    private String d1;
    private String lic;
    private String sig;

    public VerifyLicenseResponse() {
    }

    public VerifyLicenseResponse(boolean pass, boolean acted, String d1, String lic, String sig) {
        this.pass = pass;
        this.acted = acted;
        this.d1 = d1;
        this.lic = lic;
        this.sig = sig;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isActed() {
        return acted;
    }

    public void setActed(boolean acted) {
        this.acted = acted;
    }

    public String getD1() {
        return d1;
    }

    public void setD1(String d1) {
        this.d1 = d1;
    }

    public String getLic() {
        return lic;
    }

    public void setLic(String lic) {
        this.lic = lic;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    @Override
    public String toString() {
        // Prints lic and sig in full, and LicenseManager.verifyLicense prints this after every
        // successful parse.
        return "VerifyLicenseResponse{" +
                "pass=" + pass +
                ", acted=" + acted +
                ", d1='" + d1 + '\'' +
                ", lic='" + lic + '\'' +
                ", sig='" + sig + '\'' +
                '}';
    }
}
