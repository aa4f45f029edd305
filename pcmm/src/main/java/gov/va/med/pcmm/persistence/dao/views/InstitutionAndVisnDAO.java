package gov.va.med.pcmm.persistence.dao.views;

import gov.va.med.pcmm.model.views.InstitutionAndVisn;

/**
 * DAO of the view joining each station to its VISN.
 */
public interface InstitutionAndVisnDAO
{
	/**
	 * @return the station and its VISN, or null if the station is unknown
	 */
	InstitutionAndVisn getForStationId(Long stationId);
}
