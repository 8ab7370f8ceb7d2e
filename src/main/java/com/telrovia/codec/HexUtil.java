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
     * "01ab" or "01AB" gives {0x01, (byte)0xAB}; null gives an empty array.
     */
    public static byte[] fromHex(String hex)
    {
        if (hex == null)
        {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
