/*
 * Builds each message with Spring's MimeMessageHelper and sends it through the injected mail
 * sender, always with an HTML body. Errors while composing become an unchecked MailSendException;
 * failures in sending propagate from the sender itself.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.service.email.EmailService;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Sends the e-mails through the JavaMailSender that Spring Boot makes from the spring.mail.* settings
 * (the sender address is the mail.from property given there).
 */
@Service
public class EmailServiceImpl implements EmailService
{
	@Autowired
	private JavaMailSender mailSender;

	@Override
	public void sendEmail(String subject, String html, String[] recipients, Map<String, byte[]> attachments)
	{
		MimeMessage message = mailSender.createMimeMessage();
		try {
			// Multipart mode is needed for attachments, so it is switched on whenever the map is
			// non-null; an empty map still gives a multipart message with no files.
			MimeMessageHelper helper = new MimeMessageHelper(message, attachments != null);
			helper.setTo(recipients);
			helper.setSubject(subject);
			helper.setText(html, true);
			if (attachments != null) {
				for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
					helper.addAttachment(attachment.getKey(), new ByteArrayResource(attachment.getValue()));
				}
			}
		} catch (MessagingException e) {
			throw new MailSendException("Couldn't compose the e-mail \"" + subject + "\"", e);
		}
		mailSender.send(message);
	}
}
