/*
 * Turns imported EHR patient rows into VistA-style patient events and date-of-death lookups. Both
 * methods match the station by LIKE prefix. The change search keeps rows whose date-of-death
 * change time falls in the half-open window from fromDate up to, but not including, toDate,
 * ordered by that time.
 */
package gov.va.med.ehr.persistence.impl;

import gov.va.med.ciss.model.rpc.PatientEventType;
import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ehr.model.EhrPatient;
import gov.va.med.ehr.persistence.EhrPatientDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class EhrPatientDAOImpl extends GenericHibernateSortedDAOImpl<EhrPatient> implements EhrPatientDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<PcmmPatientEvent> findPatientDateOfDeathChanges(String stationNumber, ZonedDateTime fromDate, ZonedDateTime toDate)
	{
		// The window is half open, so when one window's toDate is the next window's fromDate, a
		// change lands in exactly one of them.
		List<EhrPatient> patients = query("from " + getPersistentClassName() + " p where p.stationNumber like :station"
			+ " and p.dateOfDeathChangeDate >= :fromDate and p.dateOfDeathChangeDate < :toDate order by p.dateOfDeathChangeDate")
			.setParameter("station", StationsUtil.getThreeDigitStationNumber(stationNumber) + "%")
			.setParameter("fromDate", fromDate)
			.setParameter("toDate", toDate)
			.getResultList();
		List<PcmmPatientEvent> events = new ArrayList<>();
		for (EhrPatient p : patients) {
			PcmmPatientEvent event = new PcmmPatientEvent();
			event.setPatientDfnOrEdipi(p.getEdipi());
			// The current date of death picks the event. When it is set, the event is
			// DEATH_UNASSIGNMENT with the formatted date as event data; when it is null, the event
			// is REACTIVATED_DUE_TO_RESCINDED_DEATH with no data. Only the current state is read,
			// so a date both set and removed inside one window yields just the reactivation.
			if (p.getDateOfDeath() != null) {
				event.setEventCode(PatientEventType.DEATH_UNASSIGNMENT.getCode());
				event.setEventData(new VistaDate(p.getDateOfDeath()).toString());
			} else {
				event.setEventCode(PatientEventType.REACTIVATED_DUE_TO_RESCINDED_DEATH.getCode());
			}
			// The event time is the moment of the change, not the date of death itself.
			event.setVistaDate(new VistaDate(p.getDateOfDeathChangeDate()));
			events.add(event);
		}
		return events;
	}

	@SuppressWarnings("unchecked")
	@Override
	public VistaDate getPatientDoD(String stationNumber, String edipi)
	{
		List<EhrPatient> patients = query("from " + getPersistentClassName() + " p where p.stationNumber like :station and p.edipi = :edipi")
			.setParameter("station", StationsUtil.getThreeDigitStationNumber(stationNumber) + "%")
			.setParameter("edipi", edipi)
			.getResultList();
		// Several rows can match the station prefix; the first returned is used, with no ordering.
		// No row and a row without a date of death both give null.
		return patients.isEmpty() || patients.get(0).getDateOfDeath() == null ? null : new VistaDate(patients.get(0).getDateOfDeath());
	}
}
