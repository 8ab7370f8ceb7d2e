/*
 * Mutable label-and-index pair; the no-argument constructor yields an empty label with index -1.
 */
package com.telrovia.util;

public class LabelIndexPair
{

	public String label;
	public int index;


	public LabelIndexPair()
	{
		label = "";
		index = -1;
	}


	public LabelIndexPair(String label, int index)
	{
		this.label = label;
		this.index = index;
	}
};
