/*
 * Token-authentication notification that carries TOTP binding data: user, period, digits,
 * algorithm, secret and issuer, all kept as the strings received. The status string and a local
 * bind flag together decide whether the device still needs binding. setBindStatus records a bind
 * done on this side, so isTotpNeedBinded can turn false while the status string still says
 * "UnBind". The three-argument constructor builds a plain notification with every token field
 * null.
 */
package com.garsadex.sdk.base;

public class SFTokenMessage extends SFBaseMessage {
    private final String TYPE_TOTP = "totp";
    private final String TOTP_BIND = "Bind";
    private final String TOTP_UNBIND = "UnBind";
    private final String TOTP_ALLOW_REBIND = "1";
    protected String mType;
    protected String mStatus;
    protected boolean mTotpIsAllowBind;
    protected String mTotpUser;
    protected String mTotpPeriod;
    protected String mTotpDigits;
    protected String mTotpAlgorithm;
    protected String mTotpSecret;
    protected String mTotpIssuer;
    protected boolean mIsBinded;

    /**
     * 通知类型，目前只有totp
     */
    public String getType() {
        return mType;
    }

    /**
     * 标志是否需要绑定
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * 绑定的用户名
     */
    public String getTotpUser() {
        return mTotpUser;
    }

    /**
     * 动态码刷新时间间隔
     */
    public String getTotpPeriod() {
        return mTotpPeriod;
    }

    /**
     * 动态码位数
     */
    public String getTotpDigits() {
        return mTotpDigits;
    }

    /**
     * 动态码生成算法
     */
    public String getTotpAlgorithm() {
        return mTotpAlgorithm;
    }

    /**
     * 秘钥
     */
    public String getTotpSecret() {
        return mTotpSecret;
    }

    /**
     * 设备ID
     */
    public String getTotpIssuer() {
        return mTotpIssuer;
    }

    /**
     * 是否需要绑定
     */
    public boolean isTotpNeedBinded() {
        // Both conditions must hold. For example, status "unbind" with mIsBinded false gives true;
        // after setBindStatus(true) it gives false. A null status gives false because
        // equalsIgnoreCase(null) is false.
        return TOTP_UNBIND.equalsIgnoreCase(mStatus) && !mIsBinded;
    }

    /**
     * 是否绑定
     */
    public boolean isTotpBinded() {
        // Looks only at the status string and ignores the local flag, so this is not simply the
        // inverse of isTotpNeedBinded.
        return TOTP_BIND.equalsIgnoreCase(mStatus);
    }

    /**
     * 是否允许重新绑定设备
     */
    public boolean isTotpAllowReBind() {
        return mTotpIsAllowBind;
    }

    /**
     * Only changes the local flag used by isTotpNeedBinded; mStatus keeps the value it was given.
     */
    public void setBindStatus(boolean status) {
        mIsBinded = status;
    }

    /**
     * 判断是否是totp应用
     */
    public boolean isTotpAuth() {
        // The check is case-insensitive, so "TOTP" counts too. It is false when mType is null, as
        // after the three-argument constructor unless setTypeToTotp is called.
        return TYPE_TOTP.equalsIgnoreCase(mType);
    }

    /**
     * 强制类型为totp
     */
    public void setTypeToTotp() {
        mType = TYPE_TOTP;
    }

    /**
     * 传入令牌认证的值
     * @param type 令牌类型，现在只有totp
     * @param status 绑定状态Bind为已绑定，UnBind为未绑定
     * @param totpIsAllowBind 是否允许绑定，1为允许绑定，0为不允许绑定
     * @param totpUser 绑定用户名
     * @param totpPeriod 动态码刷新时间
     * @param totpDigits 动态令牌的位数
     * @param totpAlgorithm 动态令牌算法
     * @param totpSecret 秘钥
     * @param totpIssuer 设备ID
     * @param id 通知Id
     * @param title 通知标题
     * @param content 通知内容
     */
    public SFTokenMessage(String type, String status, String totpIsAllowBind, String totpUser , String totpPeriod, String totpDigits, String totpAlgorithm, String totpSecret, String totpIssuer, int id, String title, String content) {
        super(id, title, content);
        mType = type;
        mStatus = status;
        // Only the exact string "1" allows rebinding. "0", null, " 1" or "true" all give false;
        // calling equals on the constant means a null argument is safe.
        mTotpIsAllowBind = TOTP_ALLOW_REBIND.equals(totpIsAllowBind);
        mTotpUser = totpUser;
        mTotpPeriod = totpPeriod;
        mTotpDigits = totpDigits;
        mTotpAlgorithm = totpAlgorithm;
        mTotpSecret = totpSecret;
        mTotpIssuer = totpIssuer;
    }

    /**
     * 只传入通知的值
     * @param id 通知Id
     * @param title 通知标题
     * @param content 通知内容
     */
    public SFTokenMessage(int id, String title, String content) {
        // All token fields stay null and both booleans stay false, so isTotpAuth, isTotpBinded and
        // isTotpNeedBinded all return false.
        super(id, title, content);
    }

}
