/*
 * Number formatting for display; DecimalFormat rounds half-even, so 0.125 becomes "0.12".
 */
package com.yang.sportsCampus.utils;

import java.text.DecimalFormat;

public class GeneralUtil {

    /**
     * Two decimals, e.g. 12.5 becomes "12.50".
     */
    public static String doubleToString(double value) {
        return new DecimalFormat("0.00").format(value);
    }
}
