package com.garsadex.sdk.base;

/**
 * Base of the messages the SDK hands to its listeners: a notice (id, title, content) or an
 * authentication result (error code, auth type, error text, server).
 */
public class SFBaseMessage {
    public int mErrCode;
    public String mErrStr;
    public AuthServerInfo mServerInfo;
    protected int mAuthType;
    protected long mId;
    protected String mTitle;
    protected String mContent;

    /**
     * Notice form: the error fields stay 0 and null.
     */
    public SFBaseMessage(long id, String title, String content) {
        mId = id;
        mTitle = title;
        mContent = content;
    }

    /**
     * Result form: the id, title and content stay 0 and null.
     */
    public SFBaseMessage(int errCode, int authType, String errStr, AuthServerInfo serverInfo) {
        mErrCode = errCode;
        mAuthType = authType;
        mErrStr = errStr;
        mServerInfo = serverInfo;
    }
}
