/*
 * Looks up the InstitutionAndVisn row whose primary key is the station id, through the base
 * class's entity manager; JPA find yields null when no row has that key.
 */
package gov.va.med.pcmm.persistence.impl.views;

import gov.va.med.pcmm.model.views.InstitutionAndVisn;
import gov.va.med.pcmm.persistence.dao.views.InstitutionAndVisnDAO;

import org.springframework.stereotype.Repository;

@Repository
public class InstitutionAndVisnDAOImpl extends AbstractDerivedPersistentDAOImpl implements InstitutionAndVisnDAO
{
	@Override
	public InstitutionAndVisn getForStationId(Long stationId)
	{
		return em.find(InstitutionAndVisn.class, stationId);
	}
}
