public final class ByteStrings {

	/**
	 * Сглобява име от файловете с данни: една буква на байт, кирилица като в
	 * Windows-1251 (0xC0-0xFF са А-я), байтовете под 0x80 са ASCII.
	 */
	static String decode(byte[] bytes) {

		StringBuffer name = new StringBuffer(bytes.length);

		for (int i = 0; i < bytes.length; i++) {

			// & 0xFF undoes the sign of Java bytes, so 0xC0 reads 192, not -64.
			int c = bytes[i] & 0xFF;
			name.append((char) (c >= 0xC0 ? c - 0xC0 + 0x0410 : c));
		}

		return name.toString();
	}
}
