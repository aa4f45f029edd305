package gov.va.med.pcmm.service.email;

import java.util.Map;

/**
 * Sends notification e-mails (job failures, MVI processing problems) through the SMTP server in settings.
 */
public interface EmailService
{
	/**
	 * Sends an HTML e-mail to each recipient.
	 *
	 * @param attachments file name to content of each file attached, or null
	 */
	public void sendEmail(String subject, String html, String[] recipients, Map<String, byte[]> attachments);
}
