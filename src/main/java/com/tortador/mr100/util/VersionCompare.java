package com.tortador.mr100.util;

public class VersionCompare {
    private static final VersionCompare instance = new VersionCompare();

    /**
     * Compare versions of a and b
     * return -1 means a<b
     * return 0  means a==b
     * return 1  means a>b
     * @param a     must like "1.0.0.1" or "1.0.0"
     * @param b     the same with a
     * @return
     */
    public static int compareVersions(String a, String b) {
        // Null or empty input throws IllegalArgumentException instead of comparing.
        if (a == null || a.length() == 0 || b == null || b.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }

        int indexA = 0;
        int indexB = 0;
        int result = 0;
        int[] intArrayA = new int[2];
        int[] intArrayB = new int[2];
        // Segments compare as numbers, not text, so "1.10" is greater than "1.9". The first
        // unequal segment decides at once.
        while (indexA < a.length() && indexB < b.length()) {
            intArrayA = parseVersionSegment(a, indexA);
            intArrayB = parseVersionSegment(b, indexB);
            if (intArrayA[0] < intArrayB[0]) {  //a<b
                return -1;
            } else if (intArrayA[0] > intArrayB[0]) {   //a>b
                return 1;
            }
            // Skip the '.' that ended each segment. When a segment ran to the end, this moves one
            // past the length.
            indexA = intArrayA[1] + 1;
            indexB = intArrayB[1] + 1;
        }
        if (indexA < a.length() || indexB < b.length()) {
            result = (indexA < a.length()) ? 1 : -1;
        }
        return result;
    }

    /**
     * parse version segment like 1.0.0   ******.*****
     * @param a              the version string
     * @param indexStart     the index of first segment
     * @return               int array :[0] the version of the first segment,
     *                                  [1] the index of the '.' ending the segment, or the string length
     */
    public static int[] parseVersionSegment(String a, int indexStart) {
        int index = indexStart;
        int[] result = new int[2];
        StringBuilder sBuilder = new StringBuilder();
        // Collects characters up to the next '.' or the end of the string. With no '.', result[1]
        // equals the length.
        while(index < a.length() && (a.charAt(index) != '.')) {
            sBuilder.append(a.charAt(index));
            index++;
        }
        // Throws NumberFormatException for an empty segment (as in "1..0"), non-digits, or a value
        // beyond int range.
        result[0] = Integer.parseInt(sBuilder.toString());
        result[1] = index;
        return result;
    }

}
