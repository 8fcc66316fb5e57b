package com.zalsara.hi.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * 
 * This Enum is used for representing standard SI units in binary format.
 */
public enum Units {
    /**
     * The byte.
     */
    BYTE(1l),

    /**
     * The kb.
     */
    KB(1024l),

    /**
     * The mb.
     */
    MB(1024l * KB.bytes()),

    /**
     * The gb.
     */
    GB(1024l * MB.bytes()),

    /**
     * The tb.
     */
    TB(1024l * GB.bytes());

    private static final Logger logger = Logger.getLogger(Units.class);
    private static final DecimalFormat decimalFormatter = new DecimalFormat("#.##");

    /**
     * Bytes per unit, in powers of 1024: KB is 1024, MB is 1048576, and so on.
     */
    private long bytes;

    private Units(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Bytes.
     *
     * @return the long
     */
    public long bytes() {
        return bytes;
    }

    /**
     * Converts existing value to the other unit. Default behavior is to return
     * exact integer part of the conversion. Round off/up will be ignored, user
     * needs to pass a rounding mode explicitly to get the round off.
     *
     * @param value
     *            the value
     * @param to
     *            the to
     * @return the long
     */
    public long convert(long value, Units to) {
        // Integer division truncates, so 1536 BYTE to KB gives 1. The product wraps silently on
        // long overflow, for example above 2^23 TB.
        long totalBytes = value * bytes;
        return totalBytes / to.bytes;
    }

    /**
     * Convert with rounding mode.
     *
     * @param value
     *            the value
     * @param to
     *            the to
     * @param mode
     *            the mode
     * @return the long
     */
    public long convert(long value, Units to, RoundingMode mode) {
        // The product is taken in long before widening to double, so the same overflow range
        // applies.
        double totalBytes = value * bytes;
        long returnValue = 0;

        // A null mode gives the truncating result of the two-argument convert.
        if (mode == null) {
            return convert(value, to);
        }

        switch (mode) {
        case CEILING:
            returnValue = (long) Math.ceil(totalBytes / to.bytes);
            break;

        case FLOOR:
            returnValue = (long) Math.floor(totalBytes / to.bytes);
            break;

        case HALF_EVEN:
            returnValue = (long) Math.rint(totalBytes / to.bytes);
            break;

        // Every other RoundingMode is rejected, including UP, DOWN, HALF_UP, HALF_DOWN and
        // UNNECESSARY.
        default:
            logger.error("Rounding Mode {0}: is not defined for this method", mode.name());
            throw new IllegalArgumentException(MessageFormat.format("Rounding Mode: {0} is not defined for this method", mode.name()));
        }

        return returnValue;
    }

    /**
     * Format bytes.
     *
     * @param bytes
     *            the bytes
     * @return the string
     */
    public static String formatBytes(long bytes) {
        String value = null;
        String unit = null;

        // Uses the largest unit not above the value, with up to two decimals. For example, 1536
        // gives "1.5 KiB", 1023 gives "1023 B", and negative values stay in bytes.
        if (bytes >= Units.TB.bytes()) {
            value = decimalFormatter.format((double) bytes / Units.TB.bytes());
            unit = "TiB";
        } else if (bytes >= Units.GB.bytes()) {
            value = decimalFormatter.format((double) bytes / Units.GB.bytes());
            unit = "GiB";
        } else if (bytes >= Units.MB.bytes()) {
            value = decimalFormatter.format((double) bytes / Units.MB.bytes());
            unit = "MiB";
        } else if (bytes >= Units.KB.bytes()) {
            value = decimalFormatter.format((double) bytes / Units.KB.bytes());
            unit = "KiB";
        } else {
            value = String.valueOf(bytes);
            unit = "B";
        }

        return MessageFormat.format("{0} {1}", value, unit);
    }
}
