package gov.va.med.pcmm.service.vistaUpdate;

/**
 * Thrown by a JMS message handler that can't do its work now (for example because the
 * station already runs as many tasks as it may): the message is rolled back onto its
 * queue and delivered again later.
 */
public class RetryRequestedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RetryRequestedException()
	{
		// Being unchecked, it leaves the handler undeclared. The fixed text carries no detail.
		super("Retry requested");
	}
}
