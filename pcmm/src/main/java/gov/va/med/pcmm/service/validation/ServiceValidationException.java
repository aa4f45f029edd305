package gov.va.med.pcmm.service.validation;

import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.service.validation.validators.UserActionType;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.context.MessageSourceResolvable;

/**
 * A refusal of a service: a message key of messages.properties with its arguments, and the field it is
 * about, if any. It resolves through a MessageSource (messageSource.getMessage(e, locale)): dates among the
 * arguments are shown in the time zone override (else their own) as MM/dd/yyyy, and, unless user actions
 * are ignored, the text of the key followed by "." and the user action is used when messages.properties
 * has one.
 */
public class ServiceValidationException extends ServiceException implements MessageSourceResolvable
{
	private static final long serialVersionUID = -4618295711034652013L;

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private final String key;
	private final String field;
	private final Serializable[] arguments;
	private UserActionType userActionType;
	private boolean ignoreUserAction;
	private ZoneId timeZoneOverride;

	public ServiceValidationException(String key)
	{
		// The cast makes this call the three-argument constructor with no field, not the varargs
		// one.
		this(null, key, (Serializable[]) null);
	}

	public ServiceValidationException(String key, Serializable... arguments)
	{
		this(null, key, arguments);
	}

	public ServiceValidationException(String field, String key, Serializable[] arguments)
	{
		// The key is also the exception message, so a log shows it even when it is never resolved.
		super(key);
		this.key = key;
		this.field = field;
		// A null array becomes empty, so getArguments never meets null.
		this.arguments = arguments == null ? new Serializable[0] : arguments;
	}

	public ServiceValidationException(String key, Throwable cause)
	{
		super(key, cause);
		this.key = key;
		this.field = null;
		this.arguments = new Serializable[0];
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * @return the input field the refusal is about, or null
	 */
	public String getField()
	{
		return field;
	}

	/**
	 * @param userActionType the action of the user that was refused
	 */
	public void setUserActionType(UserActionType userActionType)
	{
		this.userActionType = userActionType;
	}

	/**
	 * @param ignoreUserAction true to resolve the plain text of the key, whatever the user action
	 */
	public void setIgnoreUserAction(boolean ignoreUserAction)
	{
		this.ignoreUserAction = ignoreUserAction;
	}

	/**
	 * @param timeZoneOverride the time zone the dates among the arguments are shown in
	 */
	public void setTimeZoneOverride(ZoneId timeZoneOverride)
	{
		this.timeZoneOverride = timeZoneOverride;
	}

	@Override
	public String[] getCodes()
	{
		if (userActionType == null || ignoreUserAction) {
			return new String[] { key };
		}
		// The action-specific code comes first, so MessageSource uses its text when
		// messages.properties has one and falls back to the plain key. Example: "validation.X"
		// with VALIDATE_TEAM tries "validation.X.VALIDATE_TEAM", then "validation.X".
		return new String[] { key + "." + userActionType.name(), key };
	}

	@Override
	public Object[] getArguments()
	{
		Object[] result = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			Object arg = arguments[i];
			if (arg instanceof ZonedDateTime) {
				ZonedDateTime date = (ZonedDateTime) arg;
				// Dates are formatted here, so only the day shows. With an override the instant
				// moves to that zone first, which can change the day: 01:00 UTC shown five hours
				// behind falls on the day before.
				arg = (timeZoneOverride == null ? date : date.withZoneSameInstant(timeZoneOverride)).format(DATE_FORMAT);
			}
			result[i] = arg;
		}
		return result;
	}

	/**
	 * @return the key itself, shown when messages.properties has no text for it
	 */
	@Override
	public String getDefaultMessage()
	{
		return key;
	}
}
