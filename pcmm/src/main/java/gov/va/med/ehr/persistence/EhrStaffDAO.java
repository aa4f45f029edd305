package gov.va.med.ehr.persistence;

import gov.va.med.ciss.model.rpc.SearchProviderEntry;

import java.util.List;

/**
 * DAO of the providers imported from the EHR (Cerner).
 */
public interface EhrStaffDAO
{
	/**
	 * @return the providers with the Cerner person id at the station's VistA system, as the VistA provider
	 *         search returns them (the IEN being the provider's EDIPI)
	 */
	List<SearchProviderEntry> searchStaff(Long cernerPersonId, String stationNumber);
}
