/*
 * Checks the SdpLog Log front end. A pluggable LogImpl receives each message already formatted
 * with priority, tag and a [Class:method:line] prefix. The default implementation filters by level
 * before writing to the Android log. The default impl and level are captured when the test
 * instance is built and put back in restore, since both are static and would otherwise carry into
 * later tests.
 */
package com.garsadex.atrust.SdpLog;

import static org.junit.Assert.*;

import com.garsadex.sdk.utils.SFLogN;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final Log.LogImpl defaultImpl = Log.getImpl();
    private final int defaultLevel = Log.getLogLevel();
    private final List<String> lines = new ArrayList<>();
    /**
     * This is the level the custom impl reports; its setLogLevel writes here.
     */
    private int level = Log.WARN;

    @After
    public void restore() {
        Log.setLogImpl(defaultImpl);
        Log.setLevel(defaultLevel);
    }

    @Test
    public void pluggableImplementationGetsFormattedLines() {
        Log.setLogImpl(new Log.LogImpl() {
            public void setLogLevel(int newLevel) { level = newLevel; }
            public int getLogLevel() { return level; }
            public void flush(boolean synchronize) { lines.add("flush " + synchronize); }
            public void println(int priority, String tag, String content) { lines.add(priority + " " + tag + " " + content); }
            public void close() { lines.add("close"); }
        });
        Log.setLevel(Log.DEBUG);
        assertEquals(Log.DEBUG, Log.getLogLevel());
        lines.clear();

        // The line number is read on the same source line as the call, so it matches the one Log
        // puts in the prefix.
        Log.i("T", "hello"); int line = new Throwable().getStackTrace()[0].getLineNumber();
        Log.w("T", "port %d of %s", 443, "vpn");
        // A message with no arguments is not treated as a format string, so the lone % survives.
        Log.e("T", "100%");
        // The throwable follows the message after a newline, and its cause after a blank line.
        Log.d("T", "failed", new IllegalStateException("boom", new RuntimeException("cause")));
        // Through the facade, the prefix still names this test method and line, not the facade.
        SFLogN.info("T", "via a facade"); int facadeLine = new Throwable().getStackTrace()[0].getLineNumber();
        Log.flush(true);
        Log.close();

        assertEquals("4 T [LogTest:pluggableImplementationGetsFormattedLines:" + line + "] hello", lines.get(0));
        assertTrue(lines.get(1).matches("5 T \\[LogTest:pluggableImplementationGetsFormattedLines:\\d+] port 443 of vpn"));
        assertTrue(lines.get(2).endsWith("] 100%"));
        assertTrue(lines.get(3).contains("] failed\njava.lang.IllegalStateException: boom"));
        assertTrue(lines.get(3).contains("\n\njava.lang.RuntimeException: cause"));
        assertEquals("the facade's caller", "4 T [LogTest:pluggableImplementationGetsFormattedLines:" + facadeLine
                + "] via a facade", lines.get(4));
        assertEquals("[flush true, close]", lines.subList(5, 7).toString());

        // With a null impl, the error never reaches the custom impl and the flush adds nothing, so
        // lines stays at 7; the level then reads as the default again.
        Log.setLogImpl(null);
        Log.e("T", "dropped");
        Log.flush(false);
        assertEquals(7, lines.size());
        assertEquals(defaultLevel, Log.getLogLevel());
    }

    @Test
    public void defaultImplementationFiltersByLevel() {
        ShadowLog.clear();
        Log.setLevel(Log.INFO);
        Log.v("T", "v");
        Log.d("T", "d");
        Log.i("T", "i");
        Log.w("T", "w");
        Log.e("T", "e");
        Log.setLevel(Log.ERROR);
        Log.w("T", "w2");
        Log.e("T", "e2");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            // Drops the [Class:method:line] prefix and the space after it, keeping the priority
            // and the text. INFO lets i, w and e through, then ERROR drops w2.
            logged.add(item.type + item.msg.substring(item.msg.indexOf(']') + 2));
        }
        assertEquals("[4i, 5w, 6e, 6e2]", logged.toString());
        assertEquals(Log.ERROR, Log.getLogLevel());
    }
}
