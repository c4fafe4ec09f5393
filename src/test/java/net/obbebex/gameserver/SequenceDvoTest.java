/*
 * Checks that a SequenceDvo with current 2 and total 5 prints as 3/5, its position counted from
 * one.
 */
package net.obbebex.gameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SequenceDvoTest {

	@Test
	void printsOneBasedPosition() {
		final SequenceDvo sequence = new SequenceDvo();
		sequence.current = 2;
		sequence.total = 5;

		assertEquals("3/5", sequence.toString());
	}

}
