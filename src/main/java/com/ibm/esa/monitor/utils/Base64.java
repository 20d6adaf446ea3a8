package com.ibm.esa.monitor.utils;

/**
 * Base64 of the standard alphabet with padding, on one line.
 */
public final class Base64
{
    /**
     * @return true if the text is valid base64.
     */
    public static boolean isBase64(String text)
    {
        try {
            decode(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static byte[] decode(String text)
    {
        return java.util.Base64.getDecoder().decode(text);
    }

    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}
