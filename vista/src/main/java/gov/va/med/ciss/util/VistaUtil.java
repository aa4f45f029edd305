package gov.va.med.ciss.util;

/**
 * Helpers for the HL7 field values VistA sends: an empty field means "no change", a field of two double quotes
 * ("") means "delete the value".
 */
public final class VistaUtil
{

	/**
	 * Two double-quote characters, not the empty string.
	 */
	public static final String HL7_NULL = "\"\"";

	private VistaUtil()
	{
	}

	/**
	 * @return whether the field is absent or empty (leave the value as it is)
	 */
	public static boolean isHL7FieldEmpty(String field)
	{
		return field == null || field.isEmpty();
	}

	/**
	 * @return whether the field is the HL7 null "" (delete the value)
	 */
	public static boolean isHL7FieldNull(String field)
	{
		return HL7_NULL.equals(field);
	}

	/**
	 * @return whether the field holds a value
	 */
	public static boolean isHL7FieldNotNullOrEmpty(String field)
	{
		// A field of "" is non-empty, but it is HL7 null and counts as no value.
		return !isHL7FieldEmpty(field) && !isHL7FieldNull(field);
	}
}
