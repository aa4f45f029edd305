package gov.va.med.pcmm.web.modelCapacity;

import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.web.ValidationException;

import java.math.BigDecimal;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * Checks a station's primary care intensity (the "intensity" field of the form): greater than 0 and below
 * 1000 (what the column holds).
 */
@Component
public class PrimaryCareIntensityFormValidator
{
	private static final BigDecimal MAXIMUM = new BigDecimal(1000);

	@Autowired
	private MessageSource messageSource;

	/**
	 * @throws ValidationException if there is no intensity to validate
	 */
	public void validate(PrimaryCareIntensity pci, Errors errors, boolean stopOnFirstError) throws ValidationException
	{
		if (pci == null) {
			throw new ValidationException("There is no primary care intensity to validate.");
		}
		BigDecimal intensity = pci.getIntensity();
		// Both ends are open: 0 and 1000 fail, while 0.01 and 999.99 pass. compareTo ignores
		// scale, so 1000.00 also fails.
		if (intensity == null || intensity.signum() <= 0 || intensity.compareTo(MAXIMUM) >= 0) {
			// This call has no default text, so an undefined key throws.
			errors.rejectValue("intensity", "pci.intensity.range", null,
				messageSource.getMessage("pci.intensity.range", null, Locale.getDefault()));
		}
	}
}
