package gov.va.med.pcmm.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.pcmm.config.MessagingConfig;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.TeamRoleDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.util.SecurityUtil;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * What the service job tests start from, committed (the services run in their own transactions and the
 * JMS listener in its thread): the signed-in user, staff taken from the VistA stand-in through StaffService,
 * primary care teams active for a year with a PCP position per staff member, and patients with their
 * VistA records; no service of the program makes teams, positions or patients.
 */
@Component
public class ServiceTestData
{
	/**
	 * 400 days back, so the team, its positions and assignments have been active for more than a
	 * full year when a test runs.
	 */
	private static final int YEAR_AGO = 400;

	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private LoginManager loginManager;

	/** lazy: a test bean must not be the first to create the services, which reference each other */
	@Autowired
	@Lazy
	private StaffService staffService;

	@Autowired
	private InstitutionDAO institutionDAO;

	@Autowired
	private CareTypeDAO careTypeDAO;

	@Autowired
	private PcmmStatusDAO pcmmStatusDAO;

	@Autowired
	private TeamRoleDAO teamRoleDAO;

	/**
	 * Runs the work in a new transaction that commits when it returns; a RuntimeException rolls it
	 * back. Entities returned have left the transaction, so lazy associations must be read inside
	 * another call.
	 */
	public <T> T tx(Supplier<T> work)
	{
		return new TransactionTemplate(transactionManager).execute(s -> work.get());
	}

	public void inTx(Runnable work)
	{
		tx(() -> {
			work.run();
			return null;
		});
	}

	/**
	 * Callers wrap this in tx or inTx when they change the entity or navigate its associations.
	 */
	public <T> T find(Class<T> type, Long id)
	{
		return em.find(type, id);
	}

	/**
	 * Positional parameters: parameters[0] binds ?1, parameters[1] binds ?2, and so on.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> list(String jpql, Object... parameters)
	{
		return tx(() -> {
			Query q = em.createQuery(jpql);
			for (int i = 0; i < parameters.length; i++) {
				q.setParameter(i + 1, parameters[i]);
			}
			return q.getResultList();
		});
	}

	/**
	 * Returns the user the login manager has just made current, for service calls that take a
	 * CISSUser.
	 */
	public CISSUser signIn(String userName)
	{
		loginManager.loginAnonymous(userName);
		return (CISSUser) SecurityUtil.getCurrentUser();
	}

	/**
	 * Only the IEN and station are given. Calling again for the same pair returns the same Staff,
	 * as StaffAndCprsHeaderServiceTest asserts.
	 */
	public Staff staff(String ien, String stationNumber) throws Exception
	{
		return staffService.createOrUpdateStaff(ien, null, null, null, stationNumber, null);
	}

	public Institution station(String stationNumber)
	{
		return tx(() -> institutionDAO.findByStationNumber(stationNumber));
	}

	/**
	 * A primary care team active for a year, with an active PCP position held by each staff member (in order).
	 */
	public Team team(String name, String stationNumber, Staff... staff)
	{
		// The team is persisted first because the status event, positions and assignments all
		// reference it.
		return tx(() -> {
			ZonedDateTime since = ZonedDateTime.now().minusDays(YEAR_AGO);
			Team t = new Team();
			t.setName(name);
			t.setInstitutionAndSta3n(institutionDAO.findByStationNumber(stationNumber));
			t.setCareType(careTypeDAO.findByLookup(CareTypeValue.PRIMARY_CARE));
			em.persist(t);
			TeamStatusTimelineEvent e = new TeamStatusTimelineEvent();
			e.setTeam(t);
			e.setStatus(pcmmStatusDAO.findByLookup(PCMMStatusType.ACTIVE));
			e.setEffectiveDate(since);
			em.persist(e);
			for (int i = 0; i < staff.length; i++) {
				Position p = new Position();
				p.setTeam(t);
				p.setTeamRole(teamRoleDAO.findByLookup(TeamRoleType.PRIMARY_CARE_PROVIDER));
				// Numbered from 1, e.g. "CAPACITY PCP 1" and "CAPACITY PCP 2".
				p.setDescription(name + " PCP " + (i + 1));
				em.persist(p);
				PositionStatusTimelineEvent pe = new PositionStatusTimelineEvent();
				pe.setPosition(p);
				pe.setStatus(pcmmStatusDAO.findByLookup(PCMMStatusType.ACTIVE));
				pe.setEffectiveDate(since);
				em.persist(pe);
				StaffAssignment sa = new StaffAssignment();
				sa.setTeam(t);
				sa.setPosition(p);
				// The given Staff comes from another transaction, so the instance managed by this
				// one is assigned.
				sa.setStaff(em.find(Staff.class, staff[i].getId()));
				sa.setStartDate(since);
				em.persist(sa);
			}
			return t;
		});
	}

	/**
	 * Ordered by id; the capacity test changes the first one.
	 */
	public List<Long> positionIds(Team team)
	{
		return list("select p.id from Position p where p.team.id = ?1 order by p.id", team.getId());
	}

	/**
	 * A patient with a VistA record at each station given as "station:DFN".
	 */
	public Patient patient(String lastName, String... stationAndDfn)
	{
		return tx(() -> {
			Patient p = new Patient();
			// Up to ten digits from the clock plus "V1", e.g. nanoTime 123456789012345 gives
			// "6789012345V1".
			p.setICN(Long.toString(System.nanoTime() % 10000000000L) + "V1");
			p.setLastName(lastName);
			p.setFirstName("TEST");
			p.setSsn("666" + (System.nanoTime() % 1000000));
			em.persist(p);
			for (String s : stationAndDfn) {
				// "500:1002" gives station 500 and DFN 1002. An entry without ':' throws and rolls
				// back the whole patient.
				String[] parts = s.split(":");
				VistaPatient vp = new VistaPatient();
				vp.setPatient(p);
				vp.setDfn(parts[1]);
				vp.setInstitutionAndSta3n(institutionDAO.findByStationNumber(parts[0]));
				em.persist(vp);
				// Added to the returned object as well, so callers see its records without
				// reloading.
				p.getVistaPatients().add(vp);
			}
			return p;
		});
	}

	/**
	 * Waits until the embedded broker's common-events queue holds no message: each one handled (or given up
	 * after its redeliveries).
	 */
	public void awaitQueueDrained() throws Exception
	{
		Destination queue = BrokerRegistry.getInstance().findFirst().getDestination(new ActiveMQQueue(MessagingConfig.COMMON_EVENTS_QUEUE));
		await("the common-events queue", () -> queue.getDestinationStatistics().getMessages().getCount() == 0);
	}

	/**
	 * Waits (up to 60 seconds) for work done by the JMS listener.
	 */
	public void await(String what, BooleanSupplier done) throws InterruptedException
	{
		// Checks every 100 ms, about 600 times. A condition that is already true returns at once.
		long until = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < until, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
