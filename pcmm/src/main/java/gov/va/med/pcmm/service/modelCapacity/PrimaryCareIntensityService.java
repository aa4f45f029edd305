package gov.va.med.pcmm.service.modelCapacity;

import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.math.BigDecimal;

/**
 * The primary care intensity of the stations.
 */
public interface PrimaryCareIntensityService
{
	/**
	 * @return the station's primary care intensity, or null if it has none
	 */
	public PrimaryCareIntensity getPrimaryCareIntensity(Institution institution);

	/**
	 * Stores the station's primary care intensity and sets the station's primary care model panel size
	 * from it (the base size adjusted by the rule the intensity falls in).
	 */
	public PrimaryCareIntensity updatePrimaryCareIntensity(Institution institution, BigDecimal intensity) throws ServiceValidationException;
}
