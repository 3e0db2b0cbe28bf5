/*
 * Converts between byte arrays and hexadecimal text, either as contiguous digit pairs or as
 * space-separated tokens, and decodes space-separated hex codes into characters.
 */
package com.miletec.carcloud.utils;

import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class ByteArrayHelper {
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns null for a null or empty array; otherwise uses lowercase pairs, so {0x0A,
     * (byte)0xFF} gives "0a ff" with spaces and "0aff" without.
     */
    public static String bytesToHexString(byte[] byteArray, boolean addSpaces) {
        String ret = null;
        if (byteArray != null && byteArray.length != 0) {
            StringBuilder strBuilder = new StringBuilder();

            for (int i = 0; i < byteArray.length; ++i) {
                if (i != 0 && addSpaces) {
                    strBuilder.append(" ");
                }

                int value = 0xFF & byteArray[i];
                strBuilder.append(String.format("%02x", value));
            }
            ret = strBuilder.toString();
        }
        return ret;
    }

    /**
     * Encodes bytes from offset up to but not including end as uppercase hex with no separators,
     * using the lookup table instead of String.format; {0x1F, 0x20} with offset 0 and end 2 gives
     * "1F20".
     */
    public static String fastBytesToHexString(byte[] bytes, int offset, int end) {
        char[] hexChars = new char[(end - offset) * 2];
        int outIdx = 0;
        for ( int j = offset; j < end; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[outIdx * 2] = hexArray[v >>> 4];
            hexChars[outIdx * 2 + 1] = hexArray[v & 0x0F];
            outIdx++;
        }
        return new String(hexChars);
    }

    /**
     * Each space-separated token is read as one hex character code, so "48 69" gives "Hi", or "H
     * i" with addSpaces; with no tokens the result is null.
     */
    public static String hexStringToASCString(String hexString, boolean addSpaces) {
        StringTokenizer strTokenizer = new StringTokenizer(hexString, " ");
        StringBuilder strBuilder = new StringBuilder();

        int i;
        try {
            for(i = 0; strTokenizer.hasMoreTokens(); ++i) {
                String hexFrag = strTokenizer.nextToken();
                if (i != 0 && addSpaces) {
                    strBuilder.append(" ");
                }

                int hexValue = Integer.parseInt(hexFrag, 16);
                strBuilder.append((char)hexValue);
            }
            return i == 0 ? null : strBuilder.toString();
        } finally {
            // Runs after the return value has been built, so the returned string is unaffected.
            strBuilder.setLength(0);
        }
    }

    public static byte[] hexStringToBytesArray(String hexString, boolean containsSpaces) {
        if (hexString == null) {
            return null;
        } else {
            // One byte per input character is always enough, since each decoded byte uses at least
            // one character.
            byte[] bytes = new byte[hexString.length()];

            try {
                int len = copyHexStringToBytesArray(bytes, hexString, containsSpaces);
                // Returns null instead of an empty array when nothing was decoded, for example for
                // "".
                if ( len == 0 )
                    return null;
                byte[] newByteArr = new byte[len];
                System.arraycopy(bytes, 0, newByteArr, 0, len);
                return newByteArr;
            } finally {
            }
        }
    }

    /**
     * Writes into the caller's array from index 0 and returns the number of bytes written; an
     * array too small throws BufferOverflowException.
     */
    public static int copyHexStringToBytesArray(byte[] bytes, String hexString, boolean containsSpaces) {
        if (hexString == null) {
            return 0;
        } else {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            int count = 0;
            int i;
            if ( containsSpaces )
            {
                StringTokenizer strTokenizer = new StringTokenizer(hexString, " ");

                for(i = 0; strTokenizer.hasMoreTokens(); ++i) {
                    String hexFrag = strTokenizer.nextToken();
                    // A token may have one or two digits, so "a" and "0a" both become 0x0A; a
                    // non-hex token throws NumberFormatException to the caller.
                    byte value = (byte)Integer.parseInt(hexFrag, 16);
                    bb.put(value);
                    count++;
                }
            }
            else
            {
                int len = hexString.length();
                // Without spaces the text is read two characters per byte, so "0aFF" gives {0x0A,
                // (byte)0xFF}. An odd length fails on the last pair and is rethrown as
                // IllegalArgumentException.
                for (i = 0; i < len; i += 2) {
                    try {
                        byte value = (byte)((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
                        bb.put(value);
                    } catch ( Exception ex )
                    {
                        throw new IllegalArgumentException(ex);
                    }
                }
                count = len / 2;
            }
            return count;
        }
    }
}
