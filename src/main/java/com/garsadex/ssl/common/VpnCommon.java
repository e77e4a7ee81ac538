/*
 * Static helpers for the VPN client. It converts IPv4 addresses between dotted text and a 32-bit
 * value held in a long, and detects whether the running package carries the easyapp meta-data
 * mark. It encrypts and decrypts strings as hex through Crypto, using either a given key or the
 * key from PublicKeyEntery. It also builds device identifiers: the hardware id falls back from the
 * telephony device id to the Android id to the Wi-Fi MAC and is returned as an MD5 hex string.
 * Most failures come back as -1, an empty string or null rather than as exceptions.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公共类
 */
public class VpnCommon {

    private static final String TAG = "VpnCommon";
    private final static String EASYAPP_META_MARK = "com.garsadex.easyapp.version";

    /**
     * Two hex characters for each of the 16 bytes of an MD5 digest; used as the builder capacity.
     */
    private static final int HIDMD5_LENGTH = 32;

    /**
     * ip转为long
     *
     * @param strIp ip的字符串表示
     * @return ip的long表示
     */
    public static long ipToLong(String strIp) {
        long[] ip = new long[4];
        // 先找到IP地址字符串中.的位置
        int position1 = strIp.indexOf(".");
        int position2 = strIp.indexOf(".", position1 + 1);
        int position3 = strIp.indexOf(".", position2 + 1);
        // 将每个.之间的字符串转换成整型
        if (position1 == 0) {
            return -1;
        }
        if (position2 <= position1) {
            return -1;
        }
        if (position3 <= position2) {
            return -1;
        }
        try {
            ip[0] = Long.parseLong(strIp.substring(0, position1));
            ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
            ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
            ip[3] = Long.parseLong(strIp.substring(position3 + 1));
            return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
        } catch (NumberFormatException e) {
            // Covers non-numeric parts, such as 1.2.3.x, and extra dots, since 1.2.3.4.5 leaves
            // 4.5 as the last part.
            return -1;
        }
    }

    /**
     * long转为ip
     *
     * @return ip的字符串表示
     */
    public static String longToIP(long ipaddr) {
        StringBuffer sb = new StringBuffer("");
        // For values in the 32-bit range the masks clear the higher octets before each shift, so
        // 3232235777 yields 192, 168, 1 and 1, reversing ipToLong.
        sb.append(String.valueOf(ipaddr >>> 24));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ipaddr & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf(ipaddr & 0x000000FF));
        return sb.toString();
    }

    /**
     * 检测该应用是否是EASYAPP
     */
    public static boolean isEncapsulationApp(Context context) {
        if (null != context) {
            String packageName = context.getPackageName();
            PackageManager pkManager = context.getPackageManager();

            if (!TextUtils.isEmpty(packageName) && null != pkManager) {
                try {
                    // GET_META_DATA is what makes applicationInfo.metaData filled in; without that
                    // flag isEasyApp would see null metadata.
                    PackageInfo packageInfo = pkManager.getPackageInfo(
                            packageName, PackageManager.GET_META_DATA |
                                    PackageManager.GET_UNINSTALLED_PACKAGES);
                    return isEasyApp(packageInfo.applicationInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 加密字符串到密文
     */
    public static String encryptInfo(String info, Context context) {
        if (!TextUtils.isEmpty(info) && context != null) {
            // A missing input, context or key gives an empty string, the same result as an
            // encryption failure.
            String cryptKey = PublicKeyEntery.getCryptKey(context);
            if (!TextUtils.isEmpty(cryptKey)) {
                return encrypt(info, cryptKey);
            }
        }
        return "";
    }
    
    /**
     * encrypt the info
     *
     * @param str encrypt the info
     * @param key encryption key value
     * @return 加密后的信息
     */
    public static String encrypt(String str, String key) {
        try {
            // getBytes uses the platform default charset, as does the toString in decrypt, so a
            // round trip on the same platform restores the text.
            InputStream inputStr = new ByteArrayInputStream(str.getBytes());
            ByteArrayOutputStream outputStr = new ByteArrayOutputStream();
            Crypto crypto = new Crypto(key);
            crypto.encrypt(inputStr, outputStr);
            byte[] datas = outputStr.toByteArray();
            // The ciphertext is returned as hex text, the form decrypt expects through
            // Crypto.hexToByte.
            return Crypto.byteToHex(datas);
        } catch (Exception e) {
            Log.e(TAG, "Encrpyt string failed!");
            return "";
        }
    }

    /**
     * 解密信息到字符串
     */
    public static String decryptInfo(String encryptedInfo, Context context) {
        if (!TextUtils.isEmpty(encryptedInfo) && context != null) {
            String cryptKey = PublicKeyEntery.getCryptKey(context);
            if (!TextUtils.isEmpty(cryptKey)) {
                return decrypt(encryptedInfo, cryptKey);
            }
        }
        return "";
    }

    /**
     * decrypt the info
     *
     * @param str decrypt the info
     * @param key decrypt key
     * @return 解密信息
     */
    public static String decrypt(String str, String key) {
        try {
            Crypto crypto = new Crypto(key);
            byte[] datas = Crypto.hexToByte(str);
            InputStream inputStr = new ByteArrayInputStream(datas);
            ByteArrayOutputStream outputStr = new ByteArrayOutputStream();
            crypto.decrypt(inputStr, outputStr);
            // An empty result is only logged; the empty string is still returned,
            // indistinguishable from a failure.
            if (outputStr.size() <= 0) {
                Log.e("MDM", "Decrypt string output stream size is 0");
            }
            return outputStr.toString();
        } catch (Exception e) {
            Log.e(TAG, "Decrpyt string failed!");
            return "";
        }
    }

    private static boolean isEasyApp(ApplicationInfo appinfo) {
        if (appinfo != null && appinfo.metaData != null) {
            // Only presence matters: any non-empty value under the mark key counts as easyapp.
            String mark = appinfo.metaData.getString(EASYAPP_META_MARK);
            if (!TextUtils.isEmpty(mark)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get hardware id: MD5 hex of the device id, android id or wifi mac.
     * 
     * @return hid.
     */
    public static String getHardwareIdByContext(Context context) {
        if ( context != null ) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String devid = null;
            try {
                devid = tm.getDeviceId();
            } catch (SecurityException e) {
                // Android 10 and later refuse the device id without privileged phone state.
            }
            // getDeviceId may also return null, for example on devices without telephony, which
            // leads to the Android id fallback.
            if (devid == null) {
                // try android id.
                devid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (devid == null) {
                    // try mac. need android.permission.ACCESS_WIFI_STATE
                    WifiManager wm = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    devid = wm.getConnectionInfo().getMacAddress();
                }
            }
            // Reached only when all three sources gave null.
            if (devid == null) {
                com.garsadex.bugreport.logger.Log.error(TAG, "Can't get device's hardware Information.");
                return null;
            }
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // The 16 digest bytes become 32 uppercase hex characters; %02X pads each byte to
                // two digits and prints negative bytes as their unsigned value.
                byte[] md5value = md.digest(devid.getBytes());
                StringBuilder sb = new StringBuilder(HIDMD5_LENGTH);
                for (byte b : md5value)
                    sb.append(String.format("%02X", b));
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                com.garsadex.bugreport.logger.Log.error(TAG, "Can't generate device's hardware ID.", e);
                return null;
            }
        } else {
            // A null context is logged at info level and returns null, like the failure paths.
            com.garsadex.bugreport.logger.Log.info(TAG, "getHardwareIdByContext WeakReference get null");
            return null;
        }
    }
    
    /**
     * 获取设备Model信息。
     * 
     * @return Model信息
     */
    public static String getModelByContext(Context context) {
        String model = Build.MODEL;
        // Default Base64 encoding, which may include a line break at the end.
        return Base64.encodeToString(model.getBytes(), Base64.DEFAULT);
    }

    /**
     * 获取mac地址
     */
    public static String getMacAddressByContext(Context context) {
        String macAddress = null;
        
        // 获取wifi mac地址
        macAddress = DeviceInfo.getWifiMac(context);
        
        // A null MAC is replaced by an all-zero dash-separated address, so this method never
        // returns null.
        if (null == macAddress) {
            return "00-00-00-00-00-00";
        }
        return macAddress;
    }
}
