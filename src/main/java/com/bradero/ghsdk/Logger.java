/*
 * Formats SDK log messages and passes those that meet the current threshold, or all of them when
 * DevMode forces verbose logging, to native code through BradeRoSdkLib.LoggerLog. Also renders
 * byte arrays as short hex dumps.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private static final String _tag = "logger";

    // Returns the current Log Level
    public static Types.LogLevel getLogLevel() {return Types.LogLevel.fromInt(_logLevel);}

    public static void fatal(String tag, String msg) {_log(Types.LogLevel.Fatal, tag, msg);}
    public static void error(String tag, String msg) {_log(Types.LogLevel.Error, tag, msg);}
    /**
     * Logs the full stack trace of e as one error message.
     */
    public static void error(String tag, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        error(tag, sw.toString());
    }
    public static void warn(String tag, String msg) {_log(Types.LogLevel.Warn, tag, msg);}
    public static void info(String tag, String msg) {_log(Types.LogLevel.Info, tag, msg);}
    public static void debug(String tag, String msg) {_log(Types.LogLevel.Debug, tag, msg);}

    /**
     * Dumps at most 64 bytes, 16 per line, each as two hex digits and a space. For 100 bytes this
     * gives 4 lines followed by "... and 36 bytes more".
     */
    public static String binaryToString(byte[] input) {
        final int cols = 16;
        final int max_rows = 4;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < Math.min(cols * max_rows, input.length); ++i)
        {
            if (i > 0 && i % cols == 0)
                sb.append("\n");

            sb.append(String.format("%02x ", input[i]));
        }

        int bytes_left = input.length - (cols * max_rows);

        if (bytes_left > 0)
            sb.append(String.format("\n... and %d bytes more", bytes_left));

        return sb.toString();
    }

    private static void _log(Types.LogLevel level, String tag, String msg) {
        // A message passes when its level number is at most _logLevel; every % is doubled before
        // the text is handed to LoggerLog.
        if (level.toInt() <= _logLevel || DevMode.getForceVerboseLogging()) {
            BradeRoSdkLib.LoggerLog(level.toInt(), tag, msg.replace("%", "%%"));
        }
    }

    /**
     * The threshold starts at the number of None, so only levels numbered that low, or forced
     * verbose logging, produce output.
     */
    private static int _logLevel = Types.LogLevel.None.toInt();
}
