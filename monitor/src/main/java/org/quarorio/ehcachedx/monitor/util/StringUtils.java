package org.quarorio.ehcachedx.monitor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * String utilities.
 * 
 */
public abstract class StringUtils {

    // ===============
    // = Constants
    // ===============

    public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
    private static final Map<Character, String> XML_ENCODE_MAP = new HashMap<Character, String>();
        
    // ============================
    // = Static initialization
    // ============================

    static {
        XML_ENCODE_MAP.put('&', "&amp;");
        XML_ENCODE_MAP.put('\'', "&apos;");
        XML_ENCODE_MAP.put('"', "&quot;");
        XML_ENCODE_MAP.put('<', "&lt;");
        XML_ENCODE_MAP.put('>', "&gt;");
    }

    // ==========
    // = Methods
    // ==========

    /**
     * @param source null safe.
     */
    public static boolean needsUrlEncoding(String source) {
        if ( null == source ) {
            return false;
        }
        // characters that URLEncoder leaves unchanged
        boolean encode = false;
        for (int i=0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if ( (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ||
                    ch == '-' || ch == '_'    || ch == '.'  || ch == '*') {
                continue;
            }
            else {
                encode = true;
                break;
            }
        }
        return encode;
    }
    
    /**
     * @param source null safe.
     */
    public static String encodeUrl(String source) {
        // Unchanged strings are returned as they are, which skips the encoder and keeps null as
        // null.
        if ( ! needsUrlEncoding(source) ) {
            return source;
        }
        try {
            // Uses ISO-8859-1, so characters outside that charset become '?'.
            return URLEncoder.encode(source, ENCODING_ISO_8859_1);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares the string to be included in a XML document.
     * 
     * @param source Can be null.
     */
    public static String encodeXml(String source) {
        return encode(source, XML_ENCODE_MAP);  
    }
    
    /**
     * Copies unmatched runs in one piece and allocates a buffer only at the first match, so input
     * with no special characters comes back as the same instance.
     */
    private static String encode(String source, Map<Character, String> ... encodingTables) {
        if ( null == source ) {
            return null;
        }
        if ( null == encodingTables || 0 == encodingTables.length ) {
            return source;
        }

        StringBuilder encodedString = null;
        
        char[] stringToEncodeArray = source.toCharArray();
        int lastMatch = -1;
        for (int i=0; i<stringToEncodeArray.length; i++) {
            char charToEncode = stringToEncodeArray[i];
            
            // check each encoding table
            for (Map<Character, String> encodingTable : encodingTables) {
                // A character matched by more than one table gets every replacement appended.
                if ( encodingTable.containsKey(charToEncode) ) {
                    // initialize buffer if required
                    encodedString = prepareEncodedString(source, encodedString, i, lastMatch, stringToEncodeArray);
    
                    // append the replacement
                    encodedString.append(encodingTable.get(charToEncode));
    
                    // update start point
                    lastMatch = i;
                }
            }
        }
        
        if ( null == encodedString ) {
            // nothing to replace
            return source;
        }

        // append trailing characters
        int difference = stringToEncodeArray.length-(lastMatch + 1);
        if ( difference > 0 ) {
            encodedString.append(stringToEncodeArray, lastMatch+1, difference);
        }
        return encodedString.toString();
    }

    private static StringBuilder prepareEncodedString(String source, StringBuilder encodedString, int i,
            int lastMatch, char[] stringToEncodeArray) {
        if ( null == encodedString ) {
            encodedString = new StringBuilder(source.length());
        }
        // Copies the characters between the previous match and this one.
        int difference = i-(lastMatch + 1);
        if ( difference > 0 ) {
            encodedString.append(stringToEncodeArray, lastMatch+1, difference);
        }
        return encodedString;
    }

    /**
     * null safe.
     */
    public static String repeat(String source, int count) {
        if ( null == source ) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        for (; count > 0; count--) {
            result.append(source);
        }
        return result.toString();
    }
    
    /**
     * Null safe.
     * Use it as <code>convertToInt(propertyGetter(obj).toString());</code>.
     */
    public static Integer convertToInt(String str) {
        Integer result = null;
        if (str != null && str.length() != 0) {
            // Text that is not a number throws NumberFormatException.
            result = new Integer(str);
        }
        return result;
    }

    public static String capitalize(final String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return str;
        }
        return new StringBuilder(strLen)
        .append(Character.toUpperCase(str.charAt(0)))
        .append(str.substring(1))
        .toString();
    }

    public static String uncapitalize(final String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return str;
        }
        return new StringBuilder(strLen)
        .append(Character.toLowerCase(str.charAt(0)))
        .append(str.substring(1))
        .toString();
    }

    /**
     * Prepends the prefix to the capitalized method name, if a prefix is given.
     */
    public static String addMethodNamePrefix(String methodName, String prefix) {
        if (null != prefix && prefix.length() > 0 ) {
            methodName = prefix + capitalize(methodName);
        }
        return methodName;
    }

    /**
     * Removes the prefix from the method name and uncapitalizes the rest, if the name starts with the prefix.
     */
    public static String removeMethodNamePrefix(String methodName, String prefix) {
        if (null != prefix && prefix.length() > 0
                && null != methodName && methodName.startsWith(prefix)) {
            methodName = uncapitalize(methodName.substring(prefix.length()));
        }
        return methodName;
    }

    /**
     * Inserts a decimal point so that the last <code>decimals</code> digits become the fraction.
     */
    public static String introduceDecimals(String valueWithoutDecimals, int decimals) {
        if ( decimals <= 0 ) {
            return valueWithoutDecimals;
        }
        String valueWithDecimals;
        if ( valueWithoutDecimals.length() <= decimals ) {
            valueWithDecimals = "0." + repeat("0", decimals - valueWithoutDecimals.length()) + valueWithoutDecimals;
        }
        else {
            valueWithDecimals =
                valueWithoutDecimals.substring(0, valueWithoutDecimals.length() - decimals) + '.' +
                valueWithoutDecimals.substring(valueWithoutDecimals.length() - decimals);
        }
        return valueWithDecimals;
    }

    /**
     * Formats a number of seconds as hh:mm:ss.
     */
    public static String secondsToFormattedTime(long elapsedTime) {
        // Builds the pattern "%02d", so each field is padded to two digits.
        String format = String.format("%%0%dd", 2);  
        String seconds = String.format(format, elapsedTime % 60);  
        String minutes = String.format(format, (elapsedTime % 3600) / 60);  
        // Hours are not wrapped at 24, so 90061 seconds gives "25:01:01".
        String hours = String.format(format, elapsedTime / 3600);
        return hours + ":" + minutes + ":" + seconds;
    }
    
}
