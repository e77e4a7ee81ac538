/*
 * Static checks with no state. Each one compares a fixed lowercase name against two Build fields.
 */
package com.garsadex.sdk.device.utils;

import android.os.Build;

/**
 * Tells the phone maker from Build.BRAND or Build.MANUFACTURER, compared without case.
 */
public class RomUtils {
    private static final String BRAND_HUAWEI = "huawei";
    private static final String BRAND_HONOR = "honor";
    private static final String BRAND_XIAOMI = "xiaomi";
    private static final String BRAND_VIVO = "vivo";

    private RomUtils() {
    }

    /**
     * 是否华为手机
     */
    public static boolean checkIsHuaweiBrand() {
        return isBrand(BRAND_HUAWEI);
    }

    /**
     * 是否荣耀手机
     */
    public static boolean checkIsHonorBrand() {
        return isBrand(BRAND_HONOR);
    }

    /**
     * 是否小米手机（含红米，其厂商为小米）
     */
    public static boolean checkIsXiaomiBrand() {
        return isBrand(BRAND_XIAOMI);
    }

    /**
     * 是否vivo手机
     */
    public static boolean checkIsVivoBrand() {
        return isBrand(BRAND_VIVO);
    }

    private static boolean isBrand(String brand) {
        // A match in either field is enough, e.g. BRAND "Redmi" with MANUFACTURER "Xiaomi" passes
        // the Xiaomi check. A null field makes equalsIgnoreCase return false rather than throw.
        return brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
