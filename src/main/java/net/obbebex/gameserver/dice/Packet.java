/*
 * Models one protocol packet, either built from a sequence, flags and strings for sending, or
 * wrapped around received bytes and parsed on first access. The 12-byte little-endian header holds
 * the sequence with client and response flags in its top two bits, the total byte size and the
 * word count, followed by the encoded words.
 */
package net.obbebex.gameserver.dice;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Packet {

	static enum State {
		REQUEST,
		RESPONSE
	};

	static enum TransactonSource {
		CLIENT,
		SERVER
	};

	/**
	 * Top bit marks a client-side transaction, the next a response; the low 30 bits carry the
	 * sequence.
	 */
	private static final int TRANSACTION_SOURCE_CLIENT = 0x80000000;
	private static final int STATE_RESPONSE = 0x40000000;
	private static final int SEQUENCE_MASK = 0x3fffffff;

	private byte[] data;
	private Integer sequence;
	private TransactonSource source;
	private State state;
	private ArrayList<Word> words;

	Packet(final int sequence, final TransactonSource source, final State state,
			final String... words) {
		this.sequence = sequence;
		this.source = source;
		this.state = state;

		this.words = new ArrayList<>(words.length);

		for (final String word : words) {
			this.words.add(new Word(word));
		}
	}

	Packet(final byte[] data) {
		this.data = data;
	}

	byte[] toByteArray() {
		if (data == null) {
			// 12 header bytes plus each word's encoding, e.g. one word "version" gives 12 + 12 =
			// 24.
			int size = 12;

			for (final Word word : words) {
				size += word.toByteArray().length;
			}

			final ByteBuffer buff = ByteBuffer.allocate(size);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			int seq = sequence;

			if (source == TransactonSource.CLIENT) {
				seq |= TRANSACTION_SOURCE_CLIENT;
			}

			if (state == State.RESPONSE) {
				seq |= STATE_RESPONSE;
			}

			buff.putInt(seq);
			buff.putInt(buff.limit());
			buff.putInt(words.size());

			for (final Word word : words) {
				buff.put(word.toByteArray());
			}

			// Cached, so later calls return this same array.
			data = buff.array();
		}

		return data;
	}

	int getSequence() {
		// words is null only for a packet built from received bytes.
		if (words == null) {
			parseBytes();
		}

		return sequence;
	}

	List<Word> getWords() {
		if (words == null) {
			parseBytes();
		}

		return Collections.unmodifiableList(words);
	}

	private void parseBytes() {
		final ByteBuffer buff = ByteBuffer.wrap(data);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		final int seq = buff.getInt();

		// Clear flag bits leave source and state null rather than SERVER or REQUEST.
		if ((seq & TRANSACTION_SOURCE_CLIENT) == TRANSACTION_SOURCE_CLIENT) {
			source = TransactonSource.CLIENT;
		}

		if ((seq & STATE_RESPONSE) == STATE_RESPONSE) {
			state = State.RESPONSE;
		}

		sequence = seq & SEQUENCE_MASK;

		// Words are read until the buffer ends, not up to the stated count.
		buff.getInt(); // Size

		final int count = buff.getInt();
		// The capacity is clamped so a huge or negative count cannot force a large allocation.
		words = new ArrayList<>(Math.max(0, Math.min(count, buff.remaining())));

		while (buff.hasRemaining()) {
			final int size = buff.getInt();

			if (size < 0 || size > buff.remaining()) {
				throw new BufferUnderflowException();
			}

			final byte[] word = new byte[size];
			buff.get(word);
			words.add(new Word(word));
			// A missing terminator at the end throws BufferUnderflowException.
			buff.get(); // Null-terminator
		}
	}

}
