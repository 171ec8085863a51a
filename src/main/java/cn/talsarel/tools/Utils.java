package cn.talsarel.tools;

/**
 * Hex helpers for the passthrough data exchanged with the gateway.
 */
public class Utils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex without separators; null gives null.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Parses hex of either case, two digits a byte; null gives null.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null) {
			return null;
		}
		int length = hexString.length() / 2;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			int high = Character.digit(hexString.charAt(i * 2), 16);
			int low = Character.digit(hexString.charAt(i * 2 + 1), 16);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
