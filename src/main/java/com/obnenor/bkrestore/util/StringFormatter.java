/*
 * Turns byte counts and phone numbers into display strings. formatPhoneNumber strips a "+1" prefix
 * and, for input longer than ten characters, uses normalizePhoneNumber to reduce it to digits
 * before grouping them as (xxx) xxx-xxxx.
 */
package com.obnenor.bkrestore.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StringFormatter {

    public static String formatBytes(long bytes) {
        String str;
        NumberFormat format = new DecimalFormat("#.##");

        // Units step at 1024, 1024² and 1024³. GB and MB divide as doubles and keep up to two
        // decimals, so 1572864 gives "1.5 MB".
        if (bytes >= 1024) {
            if (bytes >= 1048576) {
                if (bytes >= 1073741824) {
                    str = format.format((double) bytes / (double) 1073741824L) + " GB";
                } else {
                    str = format.format((double) bytes / (double) 1048576L) + " MB";
                }
            } else {
                // KB uses integer division before formatting, so 1536 bytes gives "1 KB" with no
                // fraction.
                str = format.format(bytes / 1024L) + " KB";
            }
        } else {
            str = bytes + " bytes";
        }

        return str;
    }

    /**
     * Formats phone number in (xxx) xxx-xxxx format
     *
     * @param number phone number
     */
    public static String formatPhoneNumber(String number) {

        // Remove +1 country code
        String result = number.replace("+1", "");

        // Only strings longer than ten characters are normalized; for example, "(555) 123-4567"
        // has 14 characters and becomes "5551234567".
        if (result.length() > 10) {
            // Remove unnecessary formatting
            result = normalizePhoneNumber(result);
            // A still-longer result such as "15551234567" loses its first digit.
            if (result.length() > 10) {
                // Remove country code
                result = result.substring(1);
            }
        }

        // The first run of at least seven consecutive digits is grouped as 3, 3 and the rest, so
        // "5551234567" becomes "(555) 123-4567". Input with no such run is returned unchanged.
        return result.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
    }

    /**
     * Normalize phone number
     *
     * @param phoneNumber Phone number
     */
    public static String normalizePhoneNumber(String phoneNumber) {

        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        int length = phoneNumber.length();

        for (int i = 0; i < length; i++) {
            char c = phoneNumber.charAt(i);

            int digit = Character.digit(c, 10);

            // Digits are kept, a plus is kept only as the first character, and spaces, dashes and
            // other symbols are dropped.
            if (digit != -1) {
                builder.append(digit);
            } else if (builder.length() == 0 && c == '+') {
                builder.append(c);

            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // Any letter restarts normalization on the keypad-converted string, so
                // "1-800-FLOWERS" becomes "18003569377".
                return normalizePhoneNumber(PhoneNumberUtils
                        .convertKeypadLettersToDigits(phoneNumber));
            }

        }

        return builder.toString();
    }
}
