/*
 * Names the certificate kinds with integer codes; valueOf(int) maps codes back to constants and
 * folds several negative codes into the adaptive one.
 */
package com.garsadex.ssl.service.https;

public enum CertType {
    /**
     * 未知，系统自适应
     */
    CERT_TYPE_NONE(-1),
    /**
     * 商用证书
     */
    CERT_TYPE_BUS(0),
    /**
     * 国密证书
     */
    CERT_TYPE_GM(1),;

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * Codes -1 to -4 all give CERT_TYPE_NONE, whose intValue is -1, so valueOf(-3).intValue()
     * returns -1 rather than -3; a code such as 2 throws.
     */
    public static CertType valueOf(int value) {
        switch (value) {
            case -1:
            case -2:
            case -3:
            case -4:
                // 系统自适应模式
                return CERT_TYPE_NONE;
            case 0:
                return CERT_TYPE_BUS;
            case 1:
                return CERT_TYPE_GM;
            default:
                throw new IllegalArgumentException("CertType valueOf failed, invalid value = " + value);
        }
    }

    private CertType(int value) {
        mValue = value;
    }
}
