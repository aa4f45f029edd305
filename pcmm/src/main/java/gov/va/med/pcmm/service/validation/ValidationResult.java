package gov.va.med.pcmm.service.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors found by a validation request, in the order of its validators. Serializable: a team keeps the
 * result of its last failed validation.
 */
public class ValidationResult implements Serializable
{
	private static final long serialVersionUID = 6385140721395529013L;

	private final List<ServiceValidationException> errors = new ArrayList<>();

	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	public List<ServiceValidationException> getErrors()
	{
		return errors;
	}

	public void addError(ServiceValidationException error)
	{
		errors.add(error);
	}

	/**
	 * @throws ServiceValidationException the first error, if there is one
	 */
	public void throwFirstErrorIfPresent() throws ServiceValidationException
	{
		if (hasErrors()) {
			// Only the first error is thrown. The others stay in getErrors, and the thrown object
			// keeps any user action or time zone set on it.
			throw errors.get(0);
		}
	}
}
