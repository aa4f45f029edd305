package gov.va.med.pcmm.web.alerts;

import org.apache.commons.lang3.StringUtils;

/**
 * The comment a user enters on an alert.
 */
public class AlertCommentCommand
{
	private String alertComment;

	/**
	 * Trims the comment and takes out angle brackets, so that no markup is stored.
	 */
	public void sanitize()
	{
		// Brackets are removed before trimming, so blanks left beside removed brackets at the ends
		// are trimmed too. A null comment stays null.
		alertComment = alertComment == null ? null : StringUtils.trim(StringUtils.replaceChars(alertComment, "<>", ""));
	}

	public String getAlertComment()
	{
		return alertComment;
	}

	public void setAlertComment(String alertComment)
	{
		this.alertComment = alertComment;
	}
}
