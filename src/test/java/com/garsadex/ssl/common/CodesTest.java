/*
 * Checks the code mappings the SDK shares: auth type and reason lookup by number, the
 * error-description table, and how SFTokenMessage reads its token type and bind status.
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.*;

import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.sdk.base.SFTokenMessage;
import com.garsadex.ssl.service.auth.AuthType;

import org.junit.Test;

public class CodesTest {

    @Test
    public void unknownCodes() {
        assertEquals("certificate", AuthType.AUTH_TYPE_CERT, AuthType.valueOf(2));
        // AuthType rejects an unknown number with an exception, while ReasonCode maps an unknown
        // number to STATUS_OTHER.
        assertThrows(IllegalArgumentException.class, () -> AuthType.valueOf(3));
        assertEquals(ReasonCode.STATUS_OTHER, ReasonCode.valueOf(9));
    }

    @Test
    public void errorTexts() {
        assertEquals("用户名或者密码错误", SFError.getErrorDesc(SFErrorCode.SF_ERROR_PASSWOR_INVALID));
        assertEquals("VPN选路失败", SFError.getErrorDesc(SFErrorCode.SF_ERROR_SELECT_LINE_FAILED));
        assertEquals("内存不足", SFError.getErrorDesc(SFErrorCode.SF_ERROR_OUT_OF_MEMORY));
        // A code with no text of its own gets the generic unknown-error description.
        assertEquals("未知错误", SFError.getErrorDesc(SFErrorCode.SF_ERROR_CODE_NONE));
    }

    @Test
    public void messageRules() {
        SFTokenMessage totp = new SFTokenMessage("TOTP", "unbind", "1", "alice", "30", "6", "SHA1", "S", "dev", 1, "t", "c");
        // With type TOTP and bind status "unbind", the message is TOTP, needs binding, is not
        // bound and allows a re-bind.
        assertEquals("true true false true", totp.isTotpAuth() + " " + totp.isTotpNeedBinded() + " "
                + totp.isTotpBinded() + " " + totp.isTotpAllowReBind());
        totp.setBindStatus(true);
        // After setBindStatus(true) the message reports neither needing binding nor being bound.
        assertFalse(totp.isTotpNeedBinded() || totp.isTotpBinded());
        // "BIND" in upper case still counts as bound, and null values in the later fields are
        // accepted.
        SFTokenMessage bound = new SFTokenMessage("sms", "BIND", " 1", null, null, null, null, null, null, 2, "t", "c");
        assertEquals("false false true false", bound.isTotpAuth() + " " + bound.isTotpNeedBinded() + " "
                + bound.isTotpBinded() + " " + bound.isTotpAllowReBind());
        bound.setTypeToTotp();
        assertTrue(bound.isTotpAuth());
        // The three-argument constructor carries no token fields, so every TOTP check is false.
        SFTokenMessage notice = new SFTokenMessage(3, "t", "c");
        assertFalse(notice.isTotpAuth() || notice.isTotpBinded() || notice.isTotpNeedBinded() || notice.isTotpAllowReBind());
    }
}
