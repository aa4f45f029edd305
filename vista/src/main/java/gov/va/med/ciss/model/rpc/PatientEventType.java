package gov.va.med.ciss.model.rpc;

/**
 * The kinds of patient events VistA reports to PCMM, by event code.
 */
public enum PatientEventType
{

	/** A date of death was entered; the event data holds it */
	DEATH_UNASSIGNMENT("D"),

	/** The date of death was taken back */
	REACTIVATED_DUE_TO_RESCINDED_DEATH("R");

	private final String code;

	private PatientEventType(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * @return the type with that event code, or null
	 */
	public static PatientEventType getByCode(String code)
	{
		// A null or unknown code matches no type, so the caller gets null and must handle it
		// rather than an exception.
		for (PatientEventType type : values())
		{
			if (type.code.equals(code))
			{
				return type;
			}
		}
		return null;
	}
}
