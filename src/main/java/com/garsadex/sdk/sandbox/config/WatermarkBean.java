/*
 * Holds watermark settings as plain fields, keeping sizes, gradient and spacings as strings that
 * are only turned into ints when a *Int getter reads them. Each of those getters works the same
 * way. A null or empty string gives 0 after a warning log, a string Integer.parseInt rejects gives
 * 0 after an error log, and any other string gives its parsed value. Colors are stored as ints,
 * and the show and time-stamp booleans stay false until their setters run. No setter checks its
 * input, so a bad string only shows up when the matching getter is called.
 */
package com.garsadex.sdk.sandbox.config;

import android.text.TextUtils;

import com.garsadex.sdk.sandbox.log.SandboxLog;

public class WatermarkBean {
    private String text;
    private int textColor;
    /**
     * Kept unparsed; getTextSizeInt turns it into an int, falling back to 0 for empty or
     * non-numeric text.
     */
    private String textSize;
    private int borderColor;
    private String borderSize;
    /**
     * Read through getGradientInt, so "30" yields 30 while "30%" fails parsing and yields 0.
     */
    private String gradient;
    private String horizontalSpacing;
    private String lineSpacing;
    private String userName;
    private boolean isTimeStampOn;
    private boolean isShowUserName;
    private boolean isShowDisplayUserName;
    private boolean isShowPhoneNumber;
    private String phoneNumber;
    private String displayUserName;

    public int getBorderColor() {
        return borderColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setGradient(String gradient) {
        this.gradient = gradient;
    }

    /**
     * Returns the gradient as an int, or 0 when the string is null, empty or not a plain decimal
     * integer; a literal "0" also returns 0, so callers cannot tell a bad value from zero.
     */
    public int getGradientInt() {
        if(TextUtils.isEmpty(gradient)) {
            SandboxLog.warn("WatermarkBean", "water mark config error,mGradient invalid");
            return 0;
        }
        // Integer.parseInt takes only an optional sign and digits, so " 5" or "5.0" drop into the
        // catch and end at the final return of 0.
        try {
            return Integer.parseInt(gradient);
        } catch (NumberFormatException e) {
            SandboxLog.error("WatermarkBean", "water mark config error,mGradient StringToInt NumberFormatException");
        }
        SandboxLog.error("WatermarkBean", "set water mark config mGradient: [%d]", gradient);
        return 0;
    }

    /**
     * Same parsing rule as getGradientInt, applied to horizontalSpacing; "-4" gives -4, because
     * negative values are not rejected.
     */
    public int getHorizontalSpacingInt() {
        if(TextUtils.isEmpty(horizontalSpacing)) {
            SandboxLog.warn("WatermarkBean", "water mark config error,mHorizontalSpacing invalid");
            return 0;
        }
        try {
            return Integer.parseInt(horizontalSpacing);
        } catch (NumberFormatException e) {
            SandboxLog.error("WatermarkBean", "water mark config error,mHorizontalSpacing StringToInt NumberFormatException");
        }
        SandboxLog.error("WatermarkBean", "set water mark config mHorizontalSpacing: [%d]", horizontalSpacing);
        return 0;
    }

    /**
     * Parses lineSpacing by the same rule; null, "" and "1e2" each end as 0.
     */
    public int getLineSpacingInt() {
        if(TextUtils.isEmpty(lineSpacing)) {
            SandboxLog.warn("WatermarkBean", "water mark config error,mLineSpacing invalid");
            return 0;
        }
        try {
            return Integer.parseInt(lineSpacing);
        } catch (NumberFormatException e) {
            SandboxLog.error("WatermarkBean", "water mark config error,mLineSpacing StringToInt NumberFormatException");
        }
        SandboxLog.error("WatermarkBean", "set water mark config mLineSpacing: [%d]", lineSpacing);
        return 0;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Text size as an int, for example "14" gives 14 while "14sp" gives 0 after the error log.
     */
    public int getTextSizeInt() {
        if(TextUtils.isEmpty(textSize)) {
            SandboxLog.warn("WatermarkBean", "water mark config error,mTextSize invalid");
            return 0;
        }
        try {
            return Integer.parseInt(textSize);
        } catch (NumberFormatException e) {
            SandboxLog.error("WatermarkBean", "water mark config error,mTextSize StringToInt NumberFormatException");
        }
        SandboxLog.error("WatermarkBean", "set water mark config mTextSize: [%d]", 0);
        return 0;
    }

    public String getUserName() {
        return this.userName;
    }

    public boolean isShowUserName() {
        return isShowUserName;
    }

    public boolean isTimeStampOn() {
        return isTimeStampOn;
    }

    public boolean isShowDisplayUserName() {
        return isShowDisplayUserName;
    }

    public boolean isShowPhoneNumber() {
        return isShowPhoneNumber;
    }

    /**
     * Numeric settings appear as their raw strings, not the parsed ints, and phoneNumber and
     * displayUserName are not printed.
     */
    @Override
    public String toString() {
        return "WatermarkBean{" +
                "mText='" + text + '\'' +
                ", mTextColor=" + textColor +
                ", mTextSize='" + textSize + '\'' +
                ", mBorderColor=" + borderColor +
                ", mBorderSize='" + borderSize + '\'' +
                ", mGradient='" + gradient + '\'' +
                ", mHorizontalSpacing='" + horizontalSpacing + '\'' +
                ", mLineSpacing='" + lineSpacing + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mIsTimeStampOn=" + isTimeStampOn +
                ", mIsShowUserName=" + isShowUserName +
                ", mIsShowDisplayUserName=" + isShowDisplayUserName +
                ", mIsShowPhoneNumber=" + isShowPhoneNumber +
                '}';
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Border size by the same rule; a value past Integer.MAX_VALUE such as "3000000000" makes
     * parsing fail and gives 0.
     */
    public int getBorderSizeInt() {
        if(TextUtils.isEmpty(borderSize)) {
            SandboxLog.warn("WatermarkBean", "water mark config error,mBorderSize invalid");
            return 0;
        }
        try {
            return Integer.parseInt(borderSize);
        } catch (NumberFormatException e) {
            SandboxLog.error("WatermarkBean", "water mark config error,mBorderSize StringToInt NumberFormatException");
        }
        SandboxLog.error("WatermarkBean", "set water mark config mBorderSize: [%d]", 0);
        return 0;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getDisplayUserName() {
        return displayUserName;
    }

    /**
     * Any string is accepted here; it is only checked when getTextSizeInt runs.
     */
    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBorderSize(String borderSize) {
        this.borderSize = borderSize;
    }

    public void setShowDisplayUserName(boolean isShowDisplayUserName) {
        this.isShowDisplayUserName = isShowDisplayUserName;
    }

    public void setShowUserName(boolean isShowUserName) {
        this.isShowUserName = isShowUserName;
    }

    public void setHorizontalSpacing(String horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setLineSpacing(String lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setDisplayUserName(String displayUserName) {
        this.displayUserName = displayUserName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Only stores the switch; getPhoneNumber returns the stored number whether or not this is
     * true.
     */
    public void setShowPhoneNumber(boolean isShowPhoneNumber) {
        this.isShowPhoneNumber = isShowPhoneNumber;
    }

    public void setTimeStampOn(boolean isTimeStampOn) {
        this.isTimeStampOn = isTimeStampOn;
    }
}
