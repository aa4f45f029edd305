package gov.va.med.pcmm.model.lookup;

/**
 * A value of a lookup table as a Java constant: the code stored in the table's CODE column.
 */
public interface LookupType
{
	/**
	 * The value of the CODE column, which holds at most 50 characters.
	 */
	String getCode();
}
