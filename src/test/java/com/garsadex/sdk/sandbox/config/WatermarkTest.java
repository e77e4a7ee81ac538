/*
 * Checks the watermark bean's string-to-int getters and the config's flag arithmetic, enable
 * switch, copy and equality. Exact flag values are pinned, so any change in how addFlag and
 * clearFlag combine bits shows up here.
 */
package com.garsadex.sdk.sandbox.config;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    @Test
    public void beanTextNumbers() {
        WatermarkBean bean = new WatermarkBean();
        bean.setTextSize("14");
        bean.setBorderSize("2");
        bean.setGradient("-30");
        bean.setHorizontalSpacing("120");
        bean.setLineSpacing("80");
        assertEquals("14 2 -30 120 80", numbers(bean));
        bean.setTextSize("12px");
        bean.setBorderSize("");
        bean.setGradient("1.5");
        bean.setHorizontalSpacing("99999999999");
        bean.setLineSpacing(null);
        // Each bad value reads as 0: a unit suffix, empty text, a decimal, a number past the int
        // range and null.
        assertEquals("0 0 0 0 0", numbers(bean));
    }

    @Test
    public void configFlagsEnableEqualsAndCopy() {
        WatermarkConfig config = new WatermarkConfig();
        assertTrue(config.isFlagSet());
        for (int flag : new int[] {4, 16, 3, 32}) {
            config.addFlag(flag);
        }
        // Adding 4, 16, 3 and 32 must leave 21, and clearing 1 then 6 must leave 20; by then
        // isFlagSet is false.
        assertEquals(21, config.flags);
        config.clearFlag(1);
        config.clearFlag(6);
        assertEquals(20, config.flags);
        assertFalse(config.isFlagSet());

        config.textColorWhenEnabled = 0xFF112233;
        config.borderColorWhenEnabled = 0xFF445566;
        // Enabling copies the when-enabled colours into the live text and border colours;
        // disabling sets enabled false and zeroes both.
        config.setEnabled(true);
        assertEquals(0xFF112233, config.textColor);
        assertEquals(0xFF445566, config.borderColor);
        config.setEnabled(false);
        assertFalse(config.enabled);
        assertEquals(0, config.textColor | config.borderColor);

        config.text = "secret";
        config.textSize = 14;
        config.userName = "alice";
        config.phoneNumber = "138";
        WatermarkConfig copy = config.copy();
        // userName is not copied, yet the copy equals the original, and enabling only the copy
        // keeps them equal, so equality ignores userName, enabled and the colours.
        assertEquals(config, copy);
        assertNull(copy.userName);
        copy.setEnabled(true);
        assertEquals(config, copy);
        // Each pass changes one field, text, textSize, phoneNumber, displayUserName or flags, and
        // each change alone must break equality.
        for (int i = 0; i < 5; i++) {
            WatermarkConfig other = config.copy();
            other.text = i == 0 ? "other" : other.text;
            other.textSize = i == 1 ? 15 : other.textSize;
            other.phoneNumber = i == 2 ? null : other.phoneNumber;
            other.displayUserName = i == 3 ? "Alice" : null;
            other.flags = i == 4 ? 1 : other.flags;
            assertNotEquals(config, other);
        }
        assertNotEquals(config, null);
    }

    private static String numbers(WatermarkBean bean) {
        return bean.getTextSizeInt() + " " + bean.getBorderSizeInt() + " " + bean.getGradientInt() + " "
                + bean.getHorizontalSpacingInt() + " " + bean.getLineSpacingInt();
    }
}
