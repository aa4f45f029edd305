package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceException;

/**
 * A message could not be put on its JMS queue.
 */
public class MessageProducerException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Always carries the failure that stopped the send.
	 */
	public MessageProducerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
