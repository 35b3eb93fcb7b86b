/*
 * Formats a byte count. Counts under 1024, negatives included, stay whole bytes; larger ones are
 * divided by 1024 until below 1024 or at EB.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

/**
 * 字节数格式化：把字节数转换成便于阅读的大小文本，用于下载大小与速度的日志。
 * For example, 512 gives "512 B" and 1572864 gives "1.50 MB".
 */
public class StrUtil {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    public static String stringify( long bytes ) {
        if ( bytes < 1024 ) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while ( value >= 1024 && unit < UNITS.length - 1 ) {
            value /= 1024;
            unit++;
        }
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format( "%.2f %s", value, UNITS[ unit ] );
    }
}
