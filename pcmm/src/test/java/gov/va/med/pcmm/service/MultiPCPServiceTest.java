/*
 * Each test signs in the TVC users of stations 500 and 600, then the admin. It builds two fresh
 * teams: RED at 500 with staff 201's counterpart 101, and GOLD at 600 with staff 201. request
 * assigns the patient to RED and opens a seasonal-residence request for 600 by calling
 * saveOrUpdateMultiPCP without an id. decide calls the same method with the request's id, a
 * deciding station, its TVC user and a decision. Reads go through data.tx and touch each lazy
 * lookup, so the returned entities can be used after the transaction ends. Alerts are awaited
 * because the listener creates them asynchronously.
 */
package gov.va.med.pcmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalStatusType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Multi-PACT requests of station 600 for patients with an active primary care assignment at station 500
 * (VistA DFN 1001 there, 2001 at 600, both with recent encounters): the request, its approvals and the
 * coordinators' alerts (made by the common-events listener), and what approval and denial do to it and
 * to the patient's assignment at 600.
 */
@SpringBootTest
class MultiPCPServiceTest
{
	@Autowired
	private MultiPCPService service;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private ServiceTestData data;

	private CISSUser tvc500;
	private CISSUser tvc600;
	private long station500;
	private long station600;
	private Team red;
	private Team gold;

	@BeforeEach
	void teams() throws Exception
	{
		tvc500 = data.signIn("tvc500");
		tvc600 = data.signIn("tvc600");
		data.signIn("pcmmadmin");
		station500 = data.station("500").getId();
		station600 = data.station("600").getId();
		// A suffix of up to five digits keeps team names apart across runs against committed data.
		String n = Long.toString(System.nanoTime() % 100000);
		red = data.team("RED-" + n, "500", data.staff("101", "500"));
		gold = data.team("GOLD-" + n, "600", data.staff("201", "600"));
	}

	private PatientAssignment assign(Team team, Patient patient) throws Exception
	{
		// Every assignment here is made by the 600 TVC user, whichever team it is on.
		return patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, tvc600, null);
	}

	/** a patient active at 500 and a pending request of 600 for the patient */
	private MultiPCP request(Patient patient) throws Exception
	{
		assign(red, patient);
		// A null id makes a new request, with station 600 in both station arguments.
		return service.saveOrUpdateMultiPCP(null, patient.getId(), station600, station600, MultiPCPStatusReasonType.SEASONAL_RESIDENCE,
				"winter", null, null, null, null, null, null, null, tvc600, false);
	}

	private MultiPCP decide(MultiPCP m, long station, CISSUser tvc, MultiPCPApprovalStatusType decision) throws Exception
	{
		// Passing the request's id makes the same method record the decision of the given
		// station's TVC user on the existing request.
		return service.saveOrUpdateMultiPCP(m.getId(), m.getPatient().getId(), station, null, null, "winter", null, null, decision,
				"decided", null, null, null, tvc, false);
	}

	private MultiPCP load(MultiPCP m)
	{
		return data.tx(() -> {
			MultiPCP loaded = data.find(MultiPCP.class, m.getId());
			// Touching the status code inside the transaction loads the lookup, so getStatus() can
			// still be read after data.tx returns.
			loaded.getStatus().getCode();
			return loaded;
		});
	}

	/** station number: approved (null while undecided) */
	private Map<String, Boolean> approvals(MultiPCP m)
	{
		return data.tx(() -> {
			// A TreeMap keyed by station number, so comparison with the expected map ignores
			// order. It allows the null values of undecided approvals.
			Map<String, Boolean> result = new TreeMap<>();
			for (MultiPCPApproval a : data.find(MultiPCP.class, m.getId()).getMultiPCPApprovals()) {
				result.put(a.getApprovingStation().getStationNumber(), a.isApproved());
			}
			return result;
		});
	}

	private void awaitAlert(MultiPCP m, String template, String station) throws Exception
	{
		// Matches on the request, the template code and the facility code, which is the station
		// number.
		data.await(template + " alert at " + station, () -> !data.list("select a.id from Alert a where a.referenceMultiPCP.id = ?1"
				+ " and a.template.code = ?2 and a.facility.code = ?3", m.getId(), template, station).isEmpty());
	}

	private PatientAssignment assignment(PatientAssignment pa)
	{
		return data.tx(() -> {
			PatientAssignment p = data.find(PatientAssignment.class, pa.getId());
			p.getAssignmentStatus().getCode();
			// The Multi-PACT status is only loaded when the assignment has one.
			if (p.getMultiPCPStatus() != null) {
				p.getMultiPCPStatus().getCode();
			}
			return p;
		});
	}

	@Test
	void aRequestApprovedByBothStationsActivatesTheAssignmentAt600() throws Exception
	{
		Patient patient = data.patient("MPACT", "500:1001", "600:2001");
		MultiPCP m = request(patient);
		// A new request is PENDING with a single undecided approval, that of the requesting
		// station 600.
		assertEquals("PENDING", load(m).getStatus().getLookupType().name());
		Map<String, Boolean> expected = new TreeMap<>();
		expected.put("600", null);
		assertEquals(expected, approvals(m));
		awaitAlert(m, "MPCP_ACTION_NEEDED", "600");
		awaitAlert(m, "MPCP_CHANGE", "600");

		// the assignment at 600 waits for the request
		PatientAssignment at600 = assign(gold, patient);
		assertEquals(PatientAssignmentStatusType.PENDING, assignment(at600).getAssignmentStatus().getLookupType());
		// The pending assignment at 600 is linked to the open request.
		assertEquals(m.getId(), assignment(at600).getMultiPCP().getId());

		// 600 approves: 500, where the patient is active, is asked next
		decide(m, station600, tvc600, MultiPCPApprovalStatusType.APPROVED);
		expected.put("600", true);
		// After 600 approves, an undecided approval for 500 is added: {500=null, 600=true}.
		expected.put("500", null);
		assertEquals(expected, approvals(m));
		assertEquals("PENDING", load(m).getStatus().getLookupType().name());
		awaitAlert(m, "MPCP_ACTION_NEEDED", "500");
		awaitAlert(m, "MPCP_APPROVED", "500");

		// The second approval completes the request. It becomes APPROVED with an approval date,
		// and the waiting assignment at 600 turns ACTIVE.
		decide(m, station500, tvc500, MultiPCPApprovalStatusType.APPROVED);
		MultiPCP approved = load(m);
		assertEquals("APPROVED", approved.getStatus().getLookupType().name());
		assertNotNull(approved.getRequestApprovedDate());
		PatientAssignment active = assignment(at600);
		assertEquals(PatientAssignmentStatusType.ACTIVE, active.getAssignmentStatus().getLookupType());
		assertEquals("APPROVED", active.getMultiPCPStatus().getLookupType().name());
		awaitAlert(m, "MPCP_OVERALL_APPROVED", "500");
		awaitAlert(m, "MPCP_OVERALL_APPROVED", "600");
		// active at 500 and then at 600: for 600 the patient still has primary care elsewhere
		assertTrue(service.multiPCPMayNeedToBeCreated(patient.getId(), station600, ZonedDateTime.now(), null));
	}

	@Test
	void aDeniedRequestCancelsThePendingAssignment() throws Exception
	{
		Patient patient = data.patient("MPDENY", "500:1001", "600:2001");
		MultiPCP m = request(patient);
		PatientAssignment at600 = assign(gold, patient);

		// A denial by 600 alone ends the request, before any approval of 500 is asked for.
		decide(m, station600, tvc600, MultiPCPApprovalStatusType.DENIED);
		assertEquals("DENIED", load(m).getStatus().getLookupType().name());
		PatientAssignment canceled = assignment(at600);
		// The waiting assignment is canceled and carries the DENIED Multi-PACT status.
		assertEquals(PatientAssignmentStatusType.CANCELED, canceled.getAssignmentStatus().getLookupType());
		assertEquals("DENIED", canceled.getMultiPCPStatus().getLookupType().name());
		awaitAlert(m, "MPCP_DENIED", "600");
	}
}
