/*
 * One protocol word, held as a string and encoded as a little-endian length, its ASCII bytes and a
 * zero terminator.
 */
package net.obbebex.gameserver.dice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class Word {

	private static final Charset CHARSET = Charset.forName("US-ASCII");
	private final String word;
	private byte[] data;

	Word(final String word) {
		this.word = word;
	}

	Word(final byte[] data) {
		// data stays null, so toByteArray re-encodes from the decoded string.
		word = new String(data, CHARSET);
	}

	@Override
	public String toString() {
		return word;
	}

	byte[] toByteArray() {
		if (data == null) {
			// 4 length bytes, one per character, and 1 terminator, e.g. "map" takes 8 bytes.
			final ByteBuffer buff = ByteBuffer.allocate(5 + word.length());
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.putInt(word.length());
			buff.put(word.getBytes(CHARSET));

			final byte terminator = 0;
			buff.put(terminator);

			data = buff.array();
		}

		return data;
	}

}
