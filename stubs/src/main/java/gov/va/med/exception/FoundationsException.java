// Stand-in for the VistaLink library's FoundationsException: the checked exception that a VistaLink call throws
// when the remote procedure can't be run. Only the members that PCMM's files call.
package gov.va.med.exception;

/**
 * Raised when a VistaLink call fails.
 */
public class FoundationsException extends Exception
{

	private static final long serialVersionUID = 1L;

	public FoundationsException(String message)
	{
		super(message);
	}

	public FoundationsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
