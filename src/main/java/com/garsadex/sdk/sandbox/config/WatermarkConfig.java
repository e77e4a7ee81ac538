/*
 * Holds parsed watermark settings and a bit mask of flags on top of SandboxConfig. addFlag and
 * clearFlag change the mask only for values isInvalidFlag allows, and isFlagSet reads bit 1, which
 * is set from the start. setEnabled swaps the live text and border colors between 0 and the stored
 * WhenEnabled colors, so those two fields need values before enabling. copy duplicates exactly the
 * fields equals compares, so a copy equals its source.
 */
package com.garsadex.sdk.sandbox.config;

import android.text.TextUtils;

import com.garsadex.sdk.sandbox.log.SandboxLog;

public class WatermarkConfig extends SandboxConfig {

    public String text;
    public int textColor;
    public int textSize;
    public int borderColor;
    public int borderSize;
    public int gradient;
    public int horizontalSpacing;
    public int lineSpacing;
    public String userName;
    public boolean enabled;
    public String phoneNumber;
    public String displayUserName;
    /**
     * Color that setEnabled(true) loads into textColor; it is 0 until assigned.
     */
    public int textColorWhenEnabled;
    public int borderColorWhenEnabled;
    /**
     * Bit mask that starts with bit 1 set, so isFlagSet is true for a new config.
     */
    public int flags = 1;

    /**
     * ORs in one allowed bit, for example flags 1 with addFlag(4) gives 5; addFlag(3) or
     * addFlag(0) is refused with a warning and leaves flags unchanged.
     */
    public void addFlag(int watermarkFlag) {
        if (isInvalidFlag(watermarkFlag)) {
            SandboxLog.warn("WatermarkConfig", "addFlag water mark flag invalid");
            return;
        }
        flags |= watermarkFlag;
    }

    public boolean isFlagSet() {
        return (flags & 1) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof WatermarkConfig)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        WatermarkConfig other = (WatermarkConfig) obj;
        // Compares the same fields copy duplicates; the strings go through TextUtils.equals, so
        // two nulls count as equal.
        return this.flags == other.flags
                && TextUtils.equals(this.text, other.text)
                && this.textColor == other.textColor
                && this.textSize == other.textSize
                && this.borderColor == other.borderColor
                && this.borderSize == other.borderSize
                && this.gradient == other.gradient
                && this.horizontalSpacing == other.horizontalSpacing
                && this.lineSpacing == other.lineSpacing
                && TextUtils.equals(this.displayUserName, other.displayUserName)
                && TextUtils.equals(this.phoneNumber, other.phoneNumber);
    }

    /**
     * Disabling zeroes textColor and borderColor and enabling reloads them from the WhenEnabled
     * fields, so a disable then enable cycle loses any color written straight into textColor or
     * borderColor.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(true);
        enabled = enable;
        if (!enable) {
            textColor = 0;
            borderColor = 0;
        } else {
            textColor = textColorWhenEnabled;
            borderColor = borderColorWhenEnabled;
        }
    }

    @Override
    public String toString() {
        // Colors print in hex, for example 0xFF000000 shows as ff000000, which keeps the alpha
        // byte visible.
        return super.toString() + "  {"
                + "flags=" + flags
                + ", text=" + text
                + ", textColor=" + Integer.toHexString(textColor)
                + ", textSize=" + textSize
                + ", borderColor=" + Integer.toHexString(borderColor)
                + ", borderSize=" + borderSize
                + ", gradient=" + gradient
                + ", horizontalSpacing=" + horizontalSpacing
                + ", lineSpacing=" + lineSpacing
                + ", userName:" + userName
                + ", watermarkDisplayUserName= " + displayUserName
                + ", watermarkPhoneNumber= " + phoneNumber
                + '}';
    }

    /**
     * Clears one allowed bit, for example flags 5 with clearFlag(1) gives 4, after which isFlagSet
     * returns false.
     */
    public void clearFlag(int watermarkFlag) {
        if (isInvalidFlag(watermarkFlag)) {
            SandboxLog.warn("WatermarkConfig", "clearFlag water mark flag invalid");
            return;
        }
        flags &= ~watermarkFlag;
    }

    /**
     * userName, enabled and the two WhenEnabled colors are not copied, so they keep their defaults
     * in the new object.
     */
    public WatermarkConfig copy() {
        WatermarkConfig copy = new WatermarkConfig();
        copy.flags = this.flags;
        copy.text = this.text;
        copy.textColor = this.textColor;
        copy.textSize = this.textSize;
        copy.borderColor = this.borderColor;
        copy.borderSize = this.borderSize;
        copy.gradient = this.gradient;
        copy.horizontalSpacing = this.horizontalSpacing;
        copy.lineSpacing = this.lineSpacing;
        copy.displayUserName = this.displayUserName;
        copy.phoneNumber = this.phoneNumber;
        return copy;
    }

    // Valid flags are single bits 1, 2, 4, 8 and 16.
    private boolean isInvalidFlag(int watermarkFlag) {
        return watermarkFlag != 1
                && watermarkFlag != 2
                && watermarkFlag != 4
                && watermarkFlag != 8
                && watermarkFlag != 16;
    }
}
