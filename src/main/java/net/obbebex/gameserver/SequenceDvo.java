/*
 * Zero-based position and total; current 0, total 3 prints "1/3".
 */
package net.obbebex.gameserver;

public class SequenceDvo {

	public int current;
	public int total;

	@Override
	public String toString() {
		return "" + (current + 1) + "/" + total;
	}

}
