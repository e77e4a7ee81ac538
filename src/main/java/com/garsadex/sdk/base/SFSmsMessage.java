/*
 * Immutable SMS notification that adds a phone number, a countdown, a validity flag, the callback
 * apps and a tips text to the base id, title and content. The two constructors differ only in
 * whether tips is supplied.
 */
package com.garsadex.sdk.base;

public class SFSmsMessage extends SFBaseMessage {
    public static String K_MOA_APP_TYPE = "MOA";

    // 手机号码
    protected String phoneNum = "";
    // 倒计时
    protected int countDown = 0;
    // 是否有效
    protected boolean stillValid = false;
    // 短信的回调应用
    protected String smsApps = "";
    // 提示信息
    protected String tips = "";

    /**
     * 传入SMS的值
     */
    public SFSmsMessage(String phoneNum, int countDown, boolean stillValid, String smsApps, long id, String title, String content) {
        // This constructor leaves tips at its "" default. The other fields take the arguments as
        // given, so a null argument replaces the "" or 0 default.
        super(id, title, content);
        this.phoneNum = phoneNum;
        this.countDown = countDown;
        this.stillValid = stillValid;
        this.smsApps = smsApps;
    }

    /**
     * 获取倒计时
     */
    public int getCountDown() {
        return countDown;
    }

    /**
     * 获取电话号码
     */
    public String getPhoneNum() {
        return phoneNum;
    }

    /**
     * 获取短信的回调应用
     */
    public String getSmsApps() {
        return smsApps;
    }

    /**
     * 获取Tips
     */
    public String getTips() {
        return tips;
    }

    /**
     * 判断是否有效
     */
    public boolean isStillValid() {
        return stillValid;
    }

    /**
     * 传入SMS的值
     */
    public SFSmsMessage(String phoneNum, int countDown, boolean stillValid, String smsApps, long id, String title, String content,String tips) {
        // Same as the shorter constructor except that tips is also set from the argument.
        super(id, title, content);
        this.phoneNum = phoneNum;
        this.countDown = countDown;
        this.stillValid = stillValid;
        this.smsApps = smsApps;
        this.tips = tips;
    }
}
