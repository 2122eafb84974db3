package com.LorvoRio.MagicTopAndroid;

/**
 * Hex conversions for NFC tag ids and BLE payloads: two digits a byte.
 */
public class Utils {
	/**
	 * Upper-case hex of the bytes; with separated true the bytes are apart by a space.
	 */
	public static String bytesToHexString(byte[] src, boolean separated)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			if (separated && sb.length() > 0)
				sb.append(' ');
			// The mask keeps negative bytes at two digits: (byte) 0xA1 gives "A1", not "FFFFFFA1".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The reverse of bytesToHexString(src, false), for the hex that the game sends.
	 */
	public static byte[] hexStringToBytes(String hex)
	{
		// An odd length drops the last digit ("A1F" gives one byte, A1), and a non-hex pair throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}
}
