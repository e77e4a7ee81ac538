/*
 * Lists the authentication methods as enum constants, each carrying an integer code so methods can
 * cross the native boundary as plain ints. intValue gives a constant's code, and valueOf(int) maps
 * a code back to its constant.
 */
package com.garsadex.ssl.service.auth;

/**
 * authentication type
 */
public enum AuthType{
	AUTH_TYPE_NONE(0x00000000), // 无
	/**
	 * 本地认证
	 */
	AUTH_TYPE_LOCAL_PASS(0x00000001), // 本地
	/**
	 * 证书认证
	 */
	AUTH_TYPE_CERT(0x00000002), // 证书
	/**
	 * 短信认证
	 */
	AUTH_TYPE_SMS(0x00000008), // SMS
	/**
	 * 硬件特征码认证
	 */
	AUTH_TYPE_HID(0x00000010), // HID
	/**
	 * 动态令牌认证
	 */
	AUTH_TYPE_TOKEN(0x00000020), // 动态令牌
	/**
	 * EMM认证
	 */
	AUTH_TYPE_EMM(0x00000200), // EMM
	/**
	 * ticket认证
	 */
	AUTH_TYPE_TICKET(0x00000800), // ticket
	/**
	 * TWFID 认证
	 */
	AUTH_TYPE_TWFID(100), // twfid
	;
	private int mValue;

	public int intValue() {
		return mValue;
	}
	
	/**
	 * Overloads Enum.valueOf(String) with a lookup by code; its cases must repeat the constructor
	 * values, so a new constant needs a case here too. An unlisted code such as 4 throws
	 * IllegalArgumentException.
	 */
	public static AuthType valueOf(int value){
		switch (value) {
		case 0x00000000:
			return AUTH_TYPE_NONE;
		case 0x00000001:
			return AUTH_TYPE_LOCAL_PASS;
		case 0x00000002:
			return AUTH_TYPE_CERT;
		case 0x00000008:
			return AUTH_TYPE_SMS;
		case 0x00000010:
			return AUTH_TYPE_HID;
		case 0x00000020:
			return AUTH_TYPE_TOKEN;
		case 0x00000200:
			return AUTH_TYPE_EMM;
		case 0x00000800:
			return AUTH_TYPE_TICKET;
		case 100:
			return AUTH_TYPE_TWFID;
		default:
			throw new IllegalArgumentException("AuthType valueOf failed, invalid value = " + value);
		}
	}
	
	private AuthType(int value) {
		mValue = value;
	}

}
