/*
 * Writes log lines through android.util.Log, using a tag and a "Class.method:" prefix taken from
 * the caller's stack frame. log and logThrowable find the caller and pass an integer level to
 * dispatch. dispatch maps that level to one of the named level methods, and the error, warning and
 * info methods call print, which picks the Log method. Only levels 6 to 10 reach Log. The methods
 * for lower levels have empty bodies, so levels 1 to 5 and any number outside 1 to 10 write
 * nothing.
 */
package com.ixvano.android.bousaikunren;

import android.util.Log;

public class AppLog {
    final public static void error(String logTag, String msg) {
        print(LogLevel.DOCOMO_LOG_LEVEL_ERROR, logTag, msg);
    }
    /**
     * Writes the message at error level in the same way as error; the throwable does not appear in
     * the output.
     */
    final public static void errorThrowable(String logTag, String msg, Throwable e) {
        error(logTag, msg);
    }
    final public static void warning(String logTag, String msg) {
        print(LogLevel.DOCOMO_LOG_LEVEL_WARNING, logTag, msg);
    }
    final public static void warningThrowable(String logTag, String msg, Throwable e) {
        warning(logTag, msg);
    }
    final public static void info(String logTag, String msg) {
        print(LogLevel.DOCOMO_LOG_LEVEL_INFO, logTag, msg);
    }
    // Output at the following levels is disabled.
    final public static void debug(String logTag, String msg) {
    }
    final public static void verbose(String logTag, String msg) {
    }
    final public static void trace(String logTag, String msg) {
    }
    final public static void fine(String logTag, String msg) {
    }
    final public static void notice(String logTag, String msg) {
    }
    /**
     * Picks the Log method from level, and a level with no case writes nothing.
     */
    private static void print(LogLevel level, String logTag, String msg) {
        switch(level) {
            case DOCOMO_LOG_LEVEL_ERROR:
                Log.e(logTag, msg);
                break;
            case DOCOMO_LOG_LEVEL_WARNING:
                Log.w(logTag, msg);
                break;
            case DOCOMO_LOG_LEVEL_INFO:
                Log.i(logTag, msg);
                break;
            case DOCOMO_LOG_LEVEL_DEBUG:
                Log.d(logTag, msg);
                break;
            case DOCOMO_LOG_LEVEL_VERBOSE:
                Log.v(logTag, msg);
            default:
                break;
        }
    }
    /**
     * Levels understood by print, listed from most to least severe.
     */
    enum LogLevel {
        DOCOMO_LOG_LEVEL_ERROR,
        DOCOMO_LOG_LEVEL_WARNING,
        DOCOMO_LOG_LEVEL_INFO,
        DOCOMO_LOG_LEVEL_DEBUG,
        DOCOMO_LOG_LEVEL_VERBOSE,
    }

    /**
     * logを出力する
     * @param level ログレベル
     * @param msg ログ
     */
    public static void log(int level, String msg) {
        // Frame 3 of the current thread's stack is taken as the code that called log, so log must
        // be called directly from the code being traced; calling it through another helper would
        // name that helper instead. A class with no package has no dot, and substring(0, -1) then
        // throws.
        String fqName = Thread.currentThread().getStackTrace()[3].getClassName();
        String packageName = fqName.substring(0, fqName.lastIndexOf("."));
        // For example, a caller in com.ixvano.android.bousaikunren.MessageDialogFragment gives
        // the tag "bousaikunren" and the class name "MessageDialogFragment". An anonymous listener
        // inside that class gives "MessageDialogFragment$1".
        String tag = packageName.substring(packageName.lastIndexOf(".") + 1);
        // The stack is read a second time for the method name, using the same frame index as the
        // class name.
        dispatch(level, msg, null, tag,
                fqName.substring(fqName.lastIndexOf(".") + 1),
                Thread.currentThread().getStackTrace()[3].getMethodName());
    }

    /**
     * logを出力する
     * @param level ログレベル
     * @param msg ログ
     */
    public static void logThrowable(int level, String msg, Throwable throwable) {
        // Uses the same caller lookup as log; the throwable is handed on only for levels 10 and 8.
        String fqName = Thread.currentThread().getStackTrace()[3].getClassName();
        String packageName = fqName.substring(0, fqName.lastIndexOf("."));
        String tag = packageName.substring(packageName.lastIndexOf(".") + 1);
        dispatch(level, msg, throwable, tag,
                fqName.substring(fqName.lastIndexOf(".") + 1),
                Thread.currentThread().getStackTrace()[3].getMethodName());
    }

    /**
     * Maps ordinary to a level method: 10 and 9 go to Log.e, 8 and 7 to Log.w, and 6 to Log.i.
     * Levels 5 down to 1 reach empty methods, so the dialogs' calls log(2, "") and log(3, "")
     * reach debug and notice and print nothing.
     */
    private static void dispatch(int ordinary, String msg, Throwable throwable, String tag, String className, String methodName) {
        // Each line is prefixed with the class and method, for example
        // "MessageDialogFragment.onCreateDialog:".
        String logString  = className + "." + methodName + ":";
        switch(ordinary) {
            case 10:
                errorThrowable(tag, logString + msg, throwable);
                break;
            case 9:
                error(tag,logString + msg);
                break;
            case 8:
                warningThrowable(tag,logString + msg, throwable);
                break;
            case 7:
                warning(tag,logString + msg);
                break;
            case 6:
                info(tag,logString + msg);
                break;
            case 5:
                fine(tag,logString + msg);
                break;
            case 4:
                trace(tag,logString + msg);
                break;
            case 3:
                notice(tag,logString + msg);
                break;
            case 2:
                debug(tag,logString + msg);
                break;
            case 1:
                verbose(tag,logString + msg);
                break;
            // Zero, negative values and values above 10 are ignored.
            default:
                break;

        }

    }
}
