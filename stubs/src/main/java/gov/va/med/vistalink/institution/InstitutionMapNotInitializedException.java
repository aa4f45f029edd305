// Stand-in for VistaLink's InstitutionMapNotInitializedException (the map of stations to VistA systems has not
// been loaded yet). PCMM's files only name it in a throws clause.
package gov.va.med.vistalink.institution;

import gov.va.med.exception.FoundationsException;

/**
 * Raised when the map of stations to VistA systems is not ready.
 */
public class InstitutionMapNotInitializedException extends FoundationsException
{

	private static final long serialVersionUID = 1L;

	public InstitutionMapNotInitializedException(String message)
	{
		super(message);
	}
}
