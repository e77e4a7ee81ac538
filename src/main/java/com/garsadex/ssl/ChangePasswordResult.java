/*
 * Plain holder for a password-change outcome: a success flag and a result string, each set and
 * read through paired accessors.
 */
package com.garsadex.ssl;

public class ChangePasswordResult {
    protected boolean isSuccess;
    protected String resultStr;

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getResultStr() {
        return resultStr;
    }
}
