package gov.va.med.pcmm.web;

/**
 * A web form could not be validated at all (there was nothing to validate); the rule breaches a validator
 * finds go to the form's Errors instead.
 */
public class ValidationException extends Exception
{
	/**
	 * The exception is checked, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = -2750356612938614113L;

	public ValidationException(String message)
	{
		super(message);
	}
}
