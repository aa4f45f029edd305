package gov.va.med.ciss.service.vistalink;

/**
 * Raised when no VistaLink connection can be had.
 */
public class VistaLinkException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * The underlying failure is kept as the cause.
	 */
	public VistaLinkException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
