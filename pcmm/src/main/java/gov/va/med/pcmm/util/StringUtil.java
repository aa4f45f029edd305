package gov.va.med.pcmm.util;

import gov.va.med.fw.util.StringUtils;

/**
 * String helpers of PCMM.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * Cleans a text before it is logged (control characters and line breaks replaced),
	 * as {@link StringUtils#sanitizeLogMessage(String, boolean)} does.
	 */
	public static String sanitizeLogMessage(String message)
	{
		// Every call passes true for the flag of StringUtils.sanitizeLogMessage.
		return StringUtils.sanitizeLogMessage(message, true);
	}
}
