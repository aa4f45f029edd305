/*
 * Answers the provider search for EHR stations from imported provider rows, shaping each row like
 * a VistA search result. Identity and job data go into ProviderInfo1 and address and contacts into
 * ProviderInfo2, both keyed by the EDIPI as IEN, and the Cerner person id is set on the entry.
 */
package gov.va.med.ehr.persistence.impl;

import gov.va.med.ciss.model.rpc.ProviderInfo1;
import gov.va.med.ciss.model.rpc.ProviderInfo2;
import gov.va.med.ciss.model.rpc.SearchProviderEntry;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ehr.model.EhrProvider;
import gov.va.med.ehr.persistence.EhrStaffDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class EhrStaffDAOImpl extends GenericHibernateSortedDAOImpl<EhrProvider> implements EhrStaffDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<SearchProviderEntry> searchStaff(Long cernerPersonId, String stationNumber)
	{
		// Ordering by row id gives a stable result order. Because the station is matched by LIKE
		// prefix, rows from several divisions under that prefix can all be returned.
		List<EhrProvider> providers = query("from " + getPersistentClassName()
			+ " p where p.cernerPersonId = :cernerPersonId and p.stationNumber like :station order by p.id")
			.setParameter("cernerPersonId", cernerPersonId)
			.setParameter("station", StationsUtil.getThreeDigitStationNumber(stationNumber) + "%")
			.getResultList();
		List<SearchProviderEntry> results = new ArrayList<>();
		for (EhrProvider p : providers) {
			ProviderInfo1 info1 = new ProviderInfo1();
			// The EDIPI goes into the IEN of both parts, so a caller that follows up by IEN must
			// pass an EDIPI.
			info1.setIen(p.getEdipi());
			info1.setFullName(p.getFullName());
			info1.setFirstName(p.getFirstName());
			info1.setMiddleName(p.getMiddleName());
			info1.setLastName(p.getLastName());
			info1.setSsn(p.getSsn());
			info1.setDob(toFileMan(p.getBirthDate()));
			info1.setTitle(p.getTitle());
			info1.setVaCode(p.getVaCode());
			info1.setTerminationDate(toFileMan(p.getTerminationDate()));
			ProviderInfo2 info2 = new ProviderInfo2();
			info2.setIen(p.getEdipi());
			info2.setAddressLine1(p.getAddressLine1());
			info2.setAddressLine2(p.getAddressLine2());
			info2.setAddressLine3(p.getAddressLine3());
			info2.setAddressCity(p.getCity());
			info2.setAddressState(p.getState());
			info2.setAddressZip(p.getZip());
			info2.setPhone(p.getPhone());
			info2.setPager(p.getPager());
			info2.setEmail(p.getEmail());
			SearchProviderEntry entry = new SearchProviderEntry(info1, info2);
			// The Cerner id is not part of either info object, so it is set on the entry after it
			// is built.
			entry.setCernerId(p.getCernerPersonId());
			results.add(entry);
		}
		return results;
	}

	/**
	 * A null date stays null. Otherwise the date is taken at midnight in the JVM's default zone
	 * and formatted by VistaDate.
	 */
	private static String toFileMan(LocalDate date)
	{
		return date == null ? null : new VistaDate(date.atStartOfDay(ZoneId.systemDefault())).toString();
	}
}
