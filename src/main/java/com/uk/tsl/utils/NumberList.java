package com.uk.tsl.utils;

public class NumberList {
    private int[] values;
    
    public NumberList(int... values) {
        // The caller's array is kept as is, not copied, so later changes to it show in toString.
        this.values = values;
    }
    
    /**
     * Parse a parenthesised, comma separated list of integers, e.g. "(1,2,3)".
     * Returns null if the string is not in that form or a value is not an integer.
     */
    public static int[] parse(String fieldString) {
        String     content;
        int[]      result;
        
        content = fieldString.trim();
        
        // There must be at least the two parenthesis
        if( content.length() < 2 || content.charAt(0) != '(' || content.charAt(content.length()-1) != ')' ) {
            return null;
        } else {
            content = content.substring( 1, content.length()-1);
            
            // "()" gives an empty array rather than null.
            if (StringHelper.isNullOrEmpty(content)) {
                return new int[0];
            }
            
            // A limit of -1 keeps trailing empty items, so "(1,)" yields two slots.
            String[] items = content.split(",", -1);
            
            result = new int[items.length];
            
            int i = 0;
            for (String item : items) {
                String value = item.trim();
                
                // Blank items leave their slot at 0, e.g. "(1,,3)" gives [1,0,3].
                if (!StringHelper.isNullOrEmpty(value)) {
                    try {
                        result[i] = Integer.parseInt(value);
                    }
                    catch(Exception ex) {
                        // One non-integer item rejects the whole list.
                        result = null;
                        break;
                    }
                }
                i++;
            }
            
            return result;
        }
    }

    @Override
    public String toString() {
        return toString(values);
    }

    /**
     * Format a list of integers as a parenthesised, comma separated string.
     * @param list the values
     * @return the formatted string, or an empty string for a null list
     */
    public static String toString(int[] list) {
        if(list == null)
            return "";
        
        if (list.length == 0)
            return "()";
        
        StringBuilder builder = new StringBuilder("(");
        
        // Every value but the last gets a trailing comma, so [1,2] gives "(1,2)".
        for (int i = 0; i < list.length - 1; i++) {
            builder.append(list[i]).append(",");
        }

        builder.append(list[list.length - 1]).append(")");
        
        return builder.toString();
    }
}
