package com.telrovia.codec;

/**
 * Hex text of byte arrays: two upper-case digits per byte, no separators.
 */
public class HexUtil
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * {0x01, (byte)0xAB} gives "01AB"; null gives "".
     */
    public static String toHex(byte[] data)
    {
        if (data == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * "01ab" or "01AB" gives {0x01, (byte)0xAB}. An odd digit count or a non-hex digit throws
     * IllegalArgumentException; null gives an empty array.
     */
    public static byte[] fromHex(String hex)
    {
        if (hex == null)
        {
            return new byte[0];
        }
        if ((hex.length() % 2) != 0)
        {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if ((hi < 0) || (lo < 0))
            {
                throw new IllegalArgumentException("not a hex digit in: " + hex);
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        return data;
    }
}
