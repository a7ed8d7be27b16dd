/*
 * Maps a string to one entry of a fixed palette of color ints, so equal strings always get the
 * same color.
 */
package com.obnenor.bkrestore.util;

public class Colors {

    public static final int[] colorsList = new int[]{-1739917, -1023342, -4560696, -6982195, -8812853, -10177034, -11549705, -11677471, -11684180, -8271996, -5319295, -30107, -2825897, -10929, -18611, -6190977, -7297874};
    public static final int contactIconTextColor = -14671580;


    public static int stringToColor(String buttons) {
        int i;
        int stringToInt = 0;
        for (i = 0; i < buttons.length(); i++) {
            // (h << 1) - h equals h, so the loop simply sums the char codes; for example, "ab"
            // gives 97 + 98 = 195.
            stringToInt = buttons.charAt(i) + ((stringToInt << 1) - stringToInt);
        }
        int[] iArr = colorsList;
        // Math.abs keeps the index within 0 to 16 even if the sum overflowed to a negative value;
        // 195 % 17 = 8 picks the ninth entry.
        i = Math.abs(stringToInt % iArr.length);
        return iArr[i];
    }
}
