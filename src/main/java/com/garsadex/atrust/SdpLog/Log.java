package com.garsadex.atrust.SdpLog;

import android.os.Build;

import com.garsadex.sdk.sandbox.log.SandboxLog;
import com.garsadex.sdk.utils.SFLogN;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Log工具，类似android.util.Log。 可以配置Log级别及Log的实现。
 */
public class Log {
    private static final String TAG = "Log";

    // Priority constant for the println method; use Log.d.
    public static final int DEBUG = 3;

    // Priority constant for the println method; use Log.e.
    public static final int ERROR = 6;

    // Priority constant for the println method; use Log.e.
    public final static int FATAL = 7;

    // Priority constant for the println method; use Log.i.
    public final static int INFO = 4;

    // Priority constant for the println method; use Log.v.
    public static final int VERBOSE = 2;

    // Priority constant for the println method; use Log.w.
    public final static int WARN = 5;

    // 默认打印日志到控制台
    private static int sLevel = INFO;
    /**
     * This is the built-in implementation, which writes to android.util.Log. It keeps its level in
     * the shared sLevel, and flush and close have nothing to do.
     */
    private static LogImpl sDefaultLog = new LogImpl() {

        @Override
        public void setLogLevel(int level) {
            sLevel = level;
        }

        @Override
        public int getLogLevel() {
            return sLevel;
        }

        @Override
        public void flush(boolean synchronize) {
            // do nothing.
        }

        @Override
        public void println(int level, String tag, String content) {
            // Only messages at or above the stored level are printed, so with INFO both VERBOSE
            // and DEBUG are dropped.
            if (sLevel <= level) {
                switch (level) {
                case VERBOSE:
                    android.util.Log.v(tag, content);
                    break;
                case DEBUG:
                    android.util.Log.d(tag, content);
                    break;
                case INFO:
                    android.util.Log.i(tag, content);
                    break;
                case WARN:
                    android.util.Log.w(tag, content);
                    break;
                case ERROR:
                    android.util.Log.e(tag, content);
                    break;
                // FATAL and any value outside the five handled levels print nothing here, even
                // when they pass the level check.
                default:
                    break;
                }
            }
        }

        @Override
        public void close() {
            // do nothing.
        }

    };

    // 日志实现
    private static LogImpl sLogImpl = sDefaultLog;

    private static final String SYS_INFO;

    /**
     * This is the pluggable backend behind every static call. Each level passed in is one of the
     * priority constants above.
     */
    public interface LogImpl {
        /**
         * 设置日志级别
         */
        void setLogLevel(int level);

        /**
         * 获取日志级别：
         * 
         * @return 返回日志级别
         */
        int getLogLevel();

        void flush(boolean synchronize);

        void println(int level, String tag, String content);

        void close();
    };

    static {
        // The build fields are gathered once, at class load, into one line for getSysInfo.
        StringBuilder sb = new StringBuilder();
        try {

            sb.append("VERSION.RELEASE:[").append(Build.VERSION.RELEASE);
            sb.append("] VERSION.CODENAME:[").append(Build.VERSION.CODENAME);
            sb.append("] VERSION.INCREMENTAL:[").append(Build.VERSION.INCREMENTAL).append("]");

            sb.append(" BOARD:[").append(Build.BOARD).append("]");
            sb.append(" DEVICE:[").append(Build.DEVICE).append("]");
            sb.append(" DISPLAY:[").append(Build.DISPLAY).append("]");
            sb.append(" FINGERPRINT:[").append(Build.FINGERPRINT).append("]");
            sb.append(" HOST:[").append(Build.HOST).append("]");
            sb.append(" MANUFACTURER:[").append(Build.MANUFACTURER).append("]");
            sb.append(" MODEL:[").append(Build.MODEL).append("]");
            sb.append(" PRODUCT:[").append(Build.PRODUCT).append("]");
            sb.append(" TAGS:[").append(Build.TAGS).append("]");
            sb.append(" TYPE:[").append(Build.TYPE).append("]");
            sb.append(" USER:[").append(Build.USER).append("]");

        } catch (Throwable e) {
            // Any failure is swallowed so SYS_INFO is still assigned, possibly holding only the
            // part built before the failure.
            e.printStackTrace();
        }

        SYS_INFO = sb.toString();
    }

    /**
     * 关闭日志。
     */
    public static void close() {
        if (sLogImpl != null) {
            sLogImpl.close();
        }
    }

    /**
     * D级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     */
    public static void d(String TAG, String msg) {
        if (sLogImpl == null) {
            return;
        }

        // Index 0 of the fresh stack trace is this method and index 1 is its caller; callSite
        // passes over the facades, so the line tag names the call site. Moving this capture into a
        // helper would shift the index by one frame, and the same holds in every logging overload
        // below.
        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(DEBUG, TAG, logStringFormat(msg, element));
    }

    /**
     * E级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     */
    public static void e(String TAG, String msg) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(ERROR, TAG, logStringFormat(msg, element));
    }

    /**
     * 刷新日志。
     */
    public static void flush(boolean isAsync) {
        // The flag is passed to the backend unchanged.
        if (sLogImpl != null) {
            sLogImpl.flush(isAsync);
        }
    }

    /**
     * 获取异常详细信息。
     * 
     * @param t
     *            需要解析的异常实例
     * @return 返回解析后的异常详细信息
     */

    public static String getExceptionContent(Throwable t) {
        // A null throwable yields a fixed placeholder text instead of an empty string.
        if (t == null) {
            return "unknown exception";
        }
        StringBuilder builder = new StringBuilder();
        while (t != null) {
            final StringWriter writer = new StringWriter();
            final PrintWriter printer = new PrintWriter(writer);
            // printStackTrace already prints the chain of causes. The loop then adds each cause
            // again as its own block, each block preceded by a newline.
            t.printStackTrace(printer);
            builder.append(String.format("%s%s", "\n", writer.toString()));

            t = t.getCause();
        }
        return builder.toString();
    }

    public static LogImpl getImpl() {
        return sLogImpl;
    }

    /**
     * 获取日志级别：
     * 
     * @return 返回日志级别
     */
    public static int getLogLevel() {
        // With no backend set, this falls back to the level last held by the default backend.
        if (sLogImpl != null) {
            return sLogImpl.getLogLevel();
        }

        return sLevel;
    }

    public static String getSysInfo() {
        return SYS_INFO;
    }

    /**
     * I级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     */
    public static void i(String TAG, String msg) {
        if (sLogImpl == null) {
            return;
        }

        // 获取调用该方法的方法
        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(INFO, TAG, logStringFormat(msg, element));
    }

    /**
     * The facades that hand every call on to this class.
     */
    private static final List<String> FACADES = Arrays.asList(SFLogN.class.getName(),
            com.garsadex.bugreport.logger.Log.class.getName(), SandboxLog.class.getName());

    /**
     * The frame that called the logging method: index 1, or the first frame after it outside the facades.
     */
    private static StackTraceElement callSite(StackTraceElement[] stack) {
        int i = 1;
        while (i + 1 < stack.length && FACADES.contains(stack[i].getClassName())) {
            i++;
        }
        return stack[i];
    }

    /**
     * Builds "[Class:method:line] msg" from the caller's frame. For example, "com.x.Foo", "run",
     * 42 and "hi" give "[Foo:run:42] hi". A class name with no dot is kept whole, because
     * lastIndexOf returns -1 and the +1 makes it 0.
     */
    private static String logStringFormat(String msg, StackTraceElement element) {
        String className = element.getClassName();
        String clazz = className.substring(className.lastIndexOf('.') + 1);

        String funcName = element.getMethodName();
        int lineNumber = element.getLineNumber();

        // A fixed locale keeps the %d line number in the same digit form whatever the device
        // locale is.
        return String.format(Locale.CHINA, "[%s:%s:%d] %s", clazz, funcName, lineNumber, msg);
    }

    /**
     * 设置日志级别。
     * 
     * @param level
     *            请见级别
     */
    public static void setLevel(int level) {
        // This line is logged before the level changes, so it is filtered by the old level.
        Log.i(TAG, "Update log level:" + level);

        if (sLogImpl != null) {
            // Only the current backend's level changes. A custom backend does not touch sLevel.
            sLogImpl.setLogLevel(level);
        }
    }

    /**
     * 设置Log实现对象。
     * 
     * @param logImpl
     *            Log实现对象
     */
    public static void setLogImpl(LogImpl logImpl) {
        // Passing null turns off all logging. Every log, flush and close call then returns without
        // doing anything.
        sLogImpl = logImpl;
    }

    /**
     * V级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     */
    public static void v(String TAG, String msg) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(VERBOSE, TAG, logStringFormat(msg, element));
    }

    /**
     * W级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     */
    public static void w(String TAG, String msg) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(WARN, TAG, logStringFormat(msg, element));
    }

    /**
     * D级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     * @param tr
     *            Throwable，Log异常时打印异常信息
     */
    public static void d(String TAG, String msg, Throwable tr) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable _tr = new Throwable();
        StackTraceElement element = callSite(_tr.getStackTrace());

        // The exception text is appended after msg, so a null msg shows up as "null" followed by
        // the trace.
        sLogImpl.println(DEBUG, TAG, logStringFormat(msg + getExceptionContent(tr), element));
    }

    /**
     * E级别错误日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     * @param tr
     *            Throwable，Log异常时打印异常信息
     */
    public static void e(String TAG, String msg, Throwable tr) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable _tr = new Throwable();
        StackTraceElement element = callSite(_tr.getStackTrace());

        sLogImpl.println(ERROR, TAG, logStringFormat(msg + getExceptionContent(tr), element));
    }

    /**
     * I级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     * @param tr
     *            Throwable，Log异常时打印异常信息
     */
    public static void i(String TAG, String msg, Throwable tr) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable _tr = new Throwable();
        StackTraceElement element = callSite(_tr.getStackTrace());

        sLogImpl.println(INFO, TAG, logStringFormat(msg + getExceptionContent(tr), element));
    }

    /**
     * V级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     * @param tr
     *            Throwable，Log异常时打印异常信息
     */
    public static void v(String TAG, String msg, Throwable tr) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable _tr = new Throwable();
        StackTraceElement element = callSite(_tr.getStackTrace());

        sLogImpl.println(VERBOSE, TAG, logStringFormat(msg + getExceptionContent(tr), element));
    }

    /**
     * W级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param msg
     *            Log信息
     * @param tr
     *            Throwable，Log异常时打印异常信息
     */
    public static void w(String TAG, String msg, Throwable tr) {
        if (sLogImpl == null) {
            return;
        }

        final Throwable _tr = new Throwable();
        StackTraceElement element = callSite(_tr.getStackTrace());

        sLogImpl.println(WARN, TAG, logStringFormat(msg + getExceptionContent(tr), element));
    }

    /**
     * D级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param format
     *            格式化字串
     * @param args
     *            格式化参数列表
     */
    public static void d(String TAG, String format, Object... args) {
        if (sLogImpl == null) {
            return;
        }

        // Here args is null only when null is passed explicitly. An empty array still goes through
        // String.format, so a '%' in the text is read as a format sign and may throw. A
        // two-argument call with a String resolves to the plain overload instead.
        if (args != null) {
            format = String.format(format, args);
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        // A null format with null args is logged as an empty message. A null format with args
        // present fails in String.format first.
        sLogImpl.println(DEBUG, TAG, logStringFormat(format == null ? "" : format, element));
    }

    /**
     * E级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param format
     *            格式化字串
     * @param args
     *            格式化参数列表
     */
    public static void e(String TAG, String format, Object... args) {
        if (sLogImpl == null) {
            return;
        }

        if (args != null) {
            format = String.format(format, args);
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(ERROR, TAG, logStringFormat(format == null ? "" : format, element));
    }

    /**
     * I级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param format
     *            格式化字串
     * @param args
     *            格式化参数列表
     */
    public static void i(String TAG, String format, Object... args) {
        if (sLogImpl == null) {
            return;
        }

        if (args != null) {
            format = String.format(format, args);
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(INFO, TAG, logStringFormat(format == null ? "" : format, element));
    }

    /**
     * V级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param format
     *            格式化字串
     * @param args
     *            格式化参数列表
     */
    public static void v(String TAG, String format, Object... args) {
        if (sLogImpl == null) {
            return;
        }

        if (args != null) {
            format = String.format(format, args);
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(VERBOSE, TAG, logStringFormat(format == null ? "" : format, element));
    }

    /**
     * W级别日志。
     * 
     * @param TAG
     *            请见TAG
     * @param format
     *            格式化字串
     * @param args
     *            格式化参数列表
     */
    public static void w(String TAG, String format, Object... args) {
        if (sLogImpl == null) {
            return;
        }

        if (args != null) {
            format = String.format(format, args);
        }

        final Throwable tr = new Throwable();
        StackTraceElement element = callSite(tr.getStackTrace());

        sLogImpl.println(WARN, TAG, logStringFormat(format == null ? "" : format, element));
    }
}
