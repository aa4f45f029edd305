package gov.va.med.fw.util;

/**
 * The string helpers of commons-lang3 plus the cleaning of text written to the logs.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils
{
	/**
	 * Cleans a text before it is logged, so that data taken from a request or a message
	 * can't forge log entries: control characters are replaced by '_', and so are the
	 * line breaks when {@code replaceLineBreaks} is true (the entry then stays on one line).
	 *
	 * @param message the text to log, may be null
	 * @param replaceLineBreaks whether carriage returns and line feeds are replaced too
	 * @return the cleaned text (null for null)
	 */
	public static String sanitizeLogMessage(String message, boolean replaceLineBreaks)
	{
		if (message == null)
		{
			return null;
		}
		// Each character maps to exactly one, so the result is as long as the input.
		StringBuilder sb = new StringBuilder(message.length());
		for (int i = 0; i < message.length(); i++)
		{
			char c = message.charAt(i);
			boolean lineBreak = c == '\n' || c == '\r';
			// Tabs are always kept; CR and LF only when replaceLineBreaks is false; every other
			// ISO control character becomes '_'. With true, "a\r\nb" becomes "a__b".
			if ((lineBreak && replaceLineBreaks) || (!lineBreak && c != '\t' && Character.isISOControl(c)))
			{
				sb.append('_');
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
