/*
 * Formats a byte count as whole kilobytes below 1 MiB, so 1536 gives "1K", and above that as
 * megabytes with one decimal, so 1572864 gives "1.5M".
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

public class FileSizeFormatter {

    public static String formatSize(long sizeBytes) {
        String unit;

        if (sizeBytes < 1 << 20) {
            unit = String.format("%dK", sizeBytes / (1 << 10));
        } else {
            unit = String.format("%.1fM", sizeBytes / (double) (1 << 20));
        }
        return unit;
    }

}
