/*
 * Holds a three-part numeric version parsed leniently from a string, and compares it with another
 * version string part by part, major first.
 */
package com.lorsalia.schs.utils;

/**
 * A major.minor.micro version such as "1.1.6".
 */
public class Version {

    /**
     * Always three entries: index 0 is major, 1 minor, 2 micro. Parts missing from the parsed
     * string stay 0.
     */
    private final int[] parts = new int[3];

    /**
     * Reads up to three dot-separated numbers. A missing or non-numeric part is 0 and anything past
     * the third is ignored, so it never throws: "1.2" gives 1.2.0 and null gives 0.0.0.
     */
    public static Version getVersion(String version) {
        Version v = new Version();
        // split takes a regular expression, so the dot is escaped; "1..3" gives an empty middle
        // part that fails to parse and stays 0.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                v.parts[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
            }
        }
        return v;
    }

    /**
     * Compares part by part as numbers: negative when this version is older than the other, 0
     * when equal, positive when newer. For example "1.1.6" against "1.1.10" is negative.
     */
    public int compareTo(String other) {
        Version o = getVersion(other);
        for (int i = 0; i < 3; i++) {
            if (parts[i] != o.parts[i]) {
                // The first differing part decides: 2.0.0 against "1.9.9" stops at index 0 and
                // returns a positive value.
                return Integer.compare(parts[i], o.parts[i]);
            }
        }
        return 0;
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getMicro() {
        return parts[2];
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
