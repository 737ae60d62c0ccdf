/*
 * Stand-in for android.util.Log, which no registry serves for a plain JVM. Only Log.i, the one
 * member the SDK calls, writing the line to standard output.
 */
package android.util;

public final class Log {

    private Log() {
    }

    public static int i(String tag, String msg) {
        String line = tag + ": " + msg;
        System.out.println(line);
        return line.length();
    }
}
