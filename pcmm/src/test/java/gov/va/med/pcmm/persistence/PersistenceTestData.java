package gov.va.med.pcmm.persistence;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;

import java.time.ZonedDateTime;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Saves the rows that the DAO tests query (stations, teams with their status timeline, patients,
 * assignments), through the persistence unit the DAOs use.
 */
@Component
public class PersistenceTestData
{
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Autowired
	private CareTypeDAO careTypeDAO;

	@Autowired
	private PcmmStatusDAO pcmmStatusDAO;

	public Institution station(long id, String stationNumber)
	{
		Institution i = new Institution();
		i.setId(id);
		i.setStationNumber(stationNumber);
		i.setName("Test station " + stationNumber);
		// The station number needs at least three characters, or substring throws; its first three
		// become sta3n, so "921" gives "921".
		i.setSta3n(stationNumber.substring(0, 3));
		i.setVisnId(23L);
		// merge is used because the id is set here; a second call with the same id reaches the
		// same row instead of failing on a duplicate. Callers get the managed instance merge
		// returns, not i.
		return em.merge(i);
	}

	/**
	 * A team, and a status event for each (date, status) pair given: ACTIVE at daysAgo[0], then alternating.
	 */
	public Team team(String name, Institution station, CareTypeValue careType, int... statusChangeDaysAgo)
	{
		Team t = new Team();
		t.setName(name);
		t.setInstitutionAndSta3n(station);
		t.setCareType(careTypeDAO.findByLookup(careType));
		// The team is persisted before its status events so each event points at a managed team.
		em.persist(t);
		// The statuses alternate starting with ACTIVE. For example, (20, 5) gives ACTIVE 20 days
		// ago and INACTIVE 5 days ago. With no days given there are no events at all.
		boolean active = true;
		for (int daysAgo : statusChangeDaysAgo) {
			TeamStatusTimelineEvent e = new TeamStatusTimelineEvent();
			e.setTeam(t);
			e.setStatus(status(active ? PCMMStatusType.ACTIVE : PCMMStatusType.INACTIVE));
			// Days count back from the moment of the call.
			e.setEffectiveDate(ZonedDateTime.now().minusDays(daysAgo));
			em.persist(e);
			active = !active;
		}
		return t;
	}

	public PCMMStatus status(PCMMStatusType type)
	{
		return pcmmStatusDAO.findByLookup(type);
	}

	public Patient patient(String icn, String lastName, String firstName)
	{
		Patient p = new Patient();
		p.setICN(icn);
		p.setLastName(lastName);
		p.setFirstName(firstName);
		em.persist(p);
		return p;
	}

	/**
	 * An assignment starting startDaysAgo, with a first encounter on that day if encountered (null end: open).
	 */
	public PatientAssignment assignment(Team team, Patient patient, int startDaysAgo, boolean encountered, Integer endDaysAgo)
	{
		PatientAssignment pa = new PatientAssignment(team, patient);
		pa.setSta3n(team.getSta3n());
		// The dates count back from the moment of the call. A null endDaysAgo leaves the
		// assignment open.
		pa.setRequestedAndStartDates(ZonedDateTime.now().minusDays(startDaysAgo));
		if (encountered) {
			pa.setFirstEncounterDate(pa.getStartDate());
			pa.setLastEncounterDate(pa.getStartDate());
		}
		if (endDaysAgo != null) {
			pa.setEndDate(ZonedDateTime.now().minusDays(endDaysAgo));
		}
		em.persist(pa);
		return pa;
	}

	/**
	 * Writes the saved rows (the database computes the assignment statuses) and forgets the loaded entities.
	 */
	public void flushAndClear()
	{
		// The flush must come first, because clear alone drops the changes that have not been
		// written yet.
		em.flush();
		em.clear();
	}
}
