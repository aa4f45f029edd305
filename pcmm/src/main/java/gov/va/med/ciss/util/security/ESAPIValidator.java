package gov.va.med.ciss.util.security;

/**
 * Checks input before it is used (in the style of OWASP ESAPI's validator): a value that does not fit its
 * validation type is refused with an IllegalArgumentException.
 */
public final class ESAPIValidator
{
	private ESAPIValidator()
	{
	}

	/**
	 * @return the input, checked to be a whole number that fits a long
	 */
	public static String validateLongInput(String input, ESAPIValidationType type)
	{
		// Characters and length are checked first.
		String value = validateStringInput(input, type);
		try {
			// Null, "", signs alone and values beyond a long's range all fail here, so a null
			// input is refused, not passed through. "-5" passes because '-' is allowed.
			Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid number for " + type + ": " + input, e);
		}
		return value;
	}

	/**
	 * @return the input (null stays null), checked against the characters and length the type allows
	 */
	public static String validateStringInput(String input, ESAPIValidationType type)
	{
		if (input == null) {
			return null;
		}
		// Length is checked before the pattern runs, so an overlong input is refused without
		// matching.
		if (input.length() > type.getMaxLength() || !type.getPattern().matcher(input).matches()) {
			throw new IllegalArgumentException("Invalid input for " + type);
		}
		return input;
	}
}
