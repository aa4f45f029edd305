package gov.va.med.ciss.util.security;

import java.util.regex.Pattern;

/**
 * Kinds of input checked by ESAPIValidator: the characters allowed and the maximum length.
 */
public enum ESAPIValidationType
{
	/** Values bound into database queries: letters, digits, spaces and common punctuation. */
	ACCESS_CONTROL_DB("^[\\p{L}\\p{N} .,'\\-_#/()*&:;@]*$", 2000);

	/**
	 * Compiled once per constant and shared, since Pattern is thread safe. The * allows an empty
	 * string.
	 */
	private final Pattern pattern;
	private final int maxLength;

	private ESAPIValidationType(String regex, int maxLength)
	{
		this.pattern = Pattern.compile(regex);
		this.maxLength = maxLength;
	}

	public Pattern getPattern()
	{
		return pattern;
	}

	public int getMaxLength()
	{
		return maxLength;
	}
}
