// Stand-in for VistaLink's SecurityDivisionDeterminationFaultException: VistA refused the user or application
// proxy at the division asked for. Only the members that PCMM's files call.
package gov.va.med.vistalink.security.m;

import gov.va.med.exception.FoundationsException;

/**
 * Raised when the signed-on user or application proxy may not work at the division of the connection.
 */
public class SecurityDivisionDeterminationFaultException extends FoundationsException
{

	private static final long serialVersionUID = 1L;

	private final String errorMessage;

	public SecurityDivisionDeterminationFaultException(String errorMessage)
	{
		super("Division determination failed: " + errorMessage);
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the fault text VistA sent back
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
