package gov.va.med.ciss.service.vista;

import java.util.ArrayList;

/**
 * A list sent to VistA as an array parameter whose subscripts start at a given number instead of 0.
 */
public class MList<E> extends ArrayList<E>
{

	private static final long serialVersionUID = 1L;

	/**
	 * Subscript of the first element; each later element takes the next number.
	 */
	private final int startIndex;

	public MList(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}
}
