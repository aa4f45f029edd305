package gov.va.med.ciss.service.vista;

/**
 * Raised when a VistA remote procedure call fails.
 */
public class RPCException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * The services above wrap it into a ResourceException with the same message.
	 */
	public RPCException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
