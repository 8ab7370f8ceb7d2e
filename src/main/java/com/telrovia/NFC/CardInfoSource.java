package com.telrovia.NFC;

/**
 * Chip information read from a tag (CardInfo for Type 4 system files, TypeVInfo for Type V).
 */
public interface CardInfoSource
{
	/**
	 * The memory field of the chip information as the chip reports it.
	 */
	public int getLastBlock();
}
