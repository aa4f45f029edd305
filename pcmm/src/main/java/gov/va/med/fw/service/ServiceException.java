package gov.va.med.fw.service;

/**
 * A failure of a service or of a web request handled through the services.
 * The message is either plain text or a message key of messages.properties.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked: callers must catch it or declare it.
	 */
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
