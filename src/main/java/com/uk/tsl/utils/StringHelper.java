package com.uk.tsl.utils;

import android.util.Log;

public class StringHelper {
    public static boolean isNullOrEmpty(String s) {
        return (s == null) || s.equals("");
    }

    public static Integer parseInteger(String s) {
        if (s == null) {
            return null;
        }

        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer extractIntFrom(String text, String name, int defaultValue) {
        Integer result = null;
        int index = text.indexOf(name);
        while (result == null && index >= 0) {
            int equalIndex = text.indexOf("=", index + name.length());
            if (equalIndex >= 0) {
                String tag = text.substring(text.lastIndexOf(",", index) + 1, equalIndex).trim();
                // The key before "=" must equal name exactly, so "idx=3" is not read as "id".
                if (tag.equals(name)) {
                    // name found
                    int endIndex = text.indexOf(",", equalIndex + 1);
                    if (endIndex < 0) {
                        endIndex = text.length();
                    }

                    String value = text.substring(equalIndex + 1, endIndex);
                    result = StringHelper.parseInteger(value.trim());
                }
            }
            // Without a later "=" no later occurrence can be a key either.
            index = equalIndex < 0 ? -1 : text.indexOf(name, index + 1);
        }

        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public static Integer extractNonNegativeIntFrom(String text, String name) {
        // -1 marks a missing or unparsable value.
        return extractIntFrom(text, name, -1);
    }

    /**
     * Return a value void of periods. This can be used to compare versions.
     * 0x00XXXXXX where XX are the major, minor and service numbers (8 bits per field) 
     */
    public static int comparableVersionValue(String version) {
        if(version == null)
            return -1;
        
        String[] items = version.split("\\.");
        
        int result = 0;
        // Each part takes 8 bits, so "1.2.3" gives 0x010203; parts above 255 spill into the next
        // field, and a fourth part adds nothing.
        int shifter = 0x00010000; 
        for (String item : items) {
            try {
                int value = Integer.parseInt(item);
                result += value * shifter;
                shifter >>= 8;  // Next part is 8 bits to the right
            }
            catch (Exception ex) {
                Log.d("", ex.getMessage());
                ex.printStackTrace();
                // Any non-numeric part, even an empty one from "1..2", makes the result -1.
                result = -1;    // Bad value
                break;
            }
        }
        
        return result;
        
    }

}
