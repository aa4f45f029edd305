package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the primary care intensities of the stations.
 */
public interface PrimaryCareIntensityDAO extends GenericSortedDAO<PrimaryCareIntensity>
{
	/**
	 * @return the station's primary care intensity, or null
	 */
	PrimaryCareIntensity findByInstitution(Institution institution);
}
