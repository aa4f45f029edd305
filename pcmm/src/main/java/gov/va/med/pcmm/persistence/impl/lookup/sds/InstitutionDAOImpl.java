/*
 * Finds Institution rows by station number, VISN or station-number prefix, and walks up parents to
 * the nearest institution with a treating facility. An institution is tied to a VAFacility when
 * the facility's identifier equals the institution's id.
 */
package gov.va.med.pcmm.persistence.impl.lookup.sds;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

@Repository
public class InstitutionDAOImpl extends GenericHibernateSortedDAOImpl<Institution> implements InstitutionDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public SortedSet<Institution> findAllSorted()
	{
		// Keeps only institutions that have a VISN and are not deactivated at the moment of the
		// call. The TreeSet, not the query, sets the order.
		return new TreeSet<>(query("from " + getPersistentClassName()
			+ " i where i.visnId is not null and (i.deactivationDate is null or i.deactivationDate > :now)")
			.setParameter("now", ZonedDateTime.now())
			.getResultList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Institution> findAllStationsInVisn(Long visnId)
	{
		// The LinkedHashSet keeps the query's station-number order while dropping duplicates.
		return new LinkedHashSet<>(query("from " + getPersistentClassName() + " i where i.visnId = :visnId order by i.stationNumber")
			.setParameter("visnId", visnId)
			.getResultList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Institution findByStationNumber(String stationNumber)
	{
		// The station number is matched exactly as given, with no StationsUtil step; no match
		// yields null.
		List<Institution> results = query("from " + getPersistentClassName() + " i where i.stationNumber = :stationNumber")
			.setParameter("stationNumber", stationNumber)
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@Override
	public Institution findTreatingFacilityByStationNumber(String stationNumber)
	{
		Institution institution = findByStationNumber(stationNumber);
		// Climbs through getParent until an institution's VAFacility has a medical-treating type.
		// A missing facility or facility type moves on to the parent, and running out of parents
		// gives null.
		while (institution != null) {
			VAFacility facility = em.find(VAFacility.class, institution.getId());
			if (facility != null && facility.getFacilityType() != null && facility.getFacilityType().isMedicalTreating()) {
				return institution;
			}
			institution = institution.getParent();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Institution> getInstitutionsWithSameCodePrefix(String prefix)
	{
		// The trailing % makes this a starts-with match; any % or _ inside prefix also acts as a
		// LIKE wildcard.
		return query("from " + getPersistentClassName() + " i where i.stationNumber like :prefix order by i.stationNumber")
			.setParameter("prefix", prefix + "%")
			.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Institution> getInstitutionsWithSameCodePrefixWithValidFacility(String prefix)
	{
		// Same starts-with match, kept only for institutions with a medical-treating VAFacility
		// that are not deactivated at the time of the call.
		return query("select i from " + getPersistentClassName() + " i, " + VAFacility.class.getName() + " f"
			+ " where f.identifier = i.id and f.facilityType.medicalTreating = true and i.stationNumber like :prefix"
			+ " and (i.deactivationDate is null or i.deactivationDate > :now) order by i.stationNumber")
			.setParameter("prefix", prefix + "%")
			.setParameter("now", ZonedDateTime.now())
			.getResultList();
	}
}
