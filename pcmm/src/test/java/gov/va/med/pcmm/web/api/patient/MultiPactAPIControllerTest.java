/*
 * Exercises the Multi-PACT endpoints through MockMvc, signing in with HTTP Basic as the seeded
 * users tvc600, tvc500 and approver, and checks their JSON answers. Before each test a new patient
 * is made active on a team of station 500, and its id is kept in patientId for every later call.
 * submit creates a request as tvc600 and reads its id back from the database. save posts a change
 * or decision for that id, and permissions folds the request's status code and its four can-flags
 * into one string. A test must call submit before save or permissions, since both need the request
 * id.
 */
package gov.va.med.pcmm.web.api.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The Multi-PACT API: the coordinator of station 600 (tvc600) asks for primary care at 600 for a patient
 * active at 500, and the coordinators of 600 and 500 (tvc500) decide; the clinical approver only views.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MultiPactAPIControllerTest
{
	/**
	 * Requests pass through the web layer with its security, so the signed-in user's roles and
	 * stations decide each answer.
	 */
	@Autowired
	private MockMvc mvc;

	/**
	 * Seeds staff, teams and patients and runs JPQL queries against the same database the
	 * controller writes to.
	 */
	@Autowired
	private ServiceTestData data;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	/**
	 * Used only to parse response bodies into trees; absent fields read through path() give
	 * missing nodes, not exceptions.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Kept as text because it is sent as a request parameter and joined into URLs; it is replaced
	 * before each test.
	 */
	private String patientId;

	@BeforeEach
	void patientActiveAt500() throws Exception
	{
		CISSUser admin = data.signIn("pcmmadmin");
		// The suffix is nanoTime modulo 100000, so it runs from 0 to 99999 (a nanoTime ending in
		// 1234567 gives MPAPI-34567). This keeps the team name apart from the teams that earlier
		// runs left in the database.
		Team red = data.team("MPAPI-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		// The two identifiers name stations 500 and 600; the request later asks 600 to take a
		// patient whose care is at 500.
		long id = data.patient("MPAPI", "500:1001", "600:2001").getId();
		// This assignment is what makes 500 the approving station that the approval listing
		// reports before any request exists.
		patientAssignmentService.assignPatientToTeam(red.getId(), id, ZonedDateTime.now(), null, admin, null);
		patientId = Long.toString(id);
	}

	/**
	 * params must alternate name and value; an odd count reads past the end of the array and
	 * throws. Every call expects HTTP 200, so a refused request shows up as success false and
	 * messages in the body.
	 */
	private JsonNode call(String user, MockHttpServletRequestBuilder request, String... params) throws Exception
	{
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mapper.readTree(mvc.perform(request.with(httpBasic(user, "password"))).andExpect(status().isOk())
			.andReturn().getResponse().getContentAsString());
	}

	/** tvc600's request for the patient; its id */
	private String submit() throws Exception
	{
		// SR is one of the approve reasons served by the reference data, so the request passes the
		// reason check.
		JsonNode answer = call("tvc600", post("/multipact"), "patientId", patientId, "stationId", "600", "reasonCode", "SR", "comment", "winter");
		assertTrue(answer.path("success").asBoolean(), answer.toString());
		// The highest id for the patient is the request just created, which holds only while ids
		// grow with each insert.
		return data.list("select max(m.id) from MultiPCP m where m.patient.id = ?1", Long.valueOf(patientId)).get(0).toString();
	}

	private void save(String user, String multiPCPId, String... params) throws Exception
	{
		// Because the request carries multiPCPId, the same POST /multipact changes that request
		// instead of creating one. For example, save("tvc500", "42", "approvalStatus", "N") sends
		// multiPCPId=42, the patientId and approvalStatus=N.
		List<String> all = new ArrayList<>(List.of("multiPCPId", multiPCPId, "patientId", patientId));
		all.addAll(List.of(params));
		JsonNode answer = call(user, post("/multipact"), all.toArray(new String[0]));
		assertTrue(answer.path("success").asBoolean(), answer.toString());
	}

	private String permissions(String user, String multiPCPId) throws Exception
	{
		JsonNode m = call(user, get("/multipact/" + multiPCPId));
		// Produces, for example, "P approve true deny true update true withdraw true", so one
		// assertEquals checks what a user may do.
		return m.path("multiPCP").path("status").path("code").asText() + " approve " + m.path("canApprove") + " deny " + m.path("canDeny")
			+ " update " + m.path("canUpdate") + " withdraw " + m.path("canWithdraw");
	}

	/**
	 * Collects one field from each element; an element without that field adds the empty string,
	 * because a missing node's asText is empty.
	 */
	private static List<String> texts(JsonNode array, String field)
	{
		List<String> result = new ArrayList<>();
		array.forEach(n -> result.add(n.path(field).asText()));
		return result;
	}

	@Test
	void referenceDataDutyStationsAndCoordinators() throws Exception
	{
		JsonNode reasons = call("tvc600", get("/multipact/referenceData/reasons"));
		assertEquals(List.of("PR", "SR"), texts(reasons.path("approveReasons"), "code"));
		assertEquals(List.of("WD"), texts(reasons.path("cancelReasons"), "code"));
		// The duty stations are read from the patient's record, and the care coordinators from
		// station 600.
		assertEquals(List.of("500", "500GA"), texts(call("tvc500", get("/multipact/" + patientId + "/dutyStation")).path("dutyStations"), "stationNumber"));
		JsonNode coordinators = call("tvc500", get("/multipact/600/careCoordinator")).path("careCoordinators");
		assertEquals(List.of("tvc600"), texts(coordinators, "userId"));
		assertEquals("Traveling Veteran Coordinator", coordinators.path(0).path("roles").asText());
	}

	@Test
	void aRequestIsApprovedByBothCoordinators() throws Exception
	{
		// The listing is asked for by patientId alone, before any request exists, and already
		// names 500 and its coordinator.
		JsonNode before = call("tvc600", get("/multipact/approval"), "patientId", patientId).path("approvals");
		assertEquals("500", before.path(0).path("multiPCPApproval").path("approvingStation").path("stationNumber").asText());
		assertEquals(List.of("tvc500"), texts(before.path(0).path("tvcs"), "userId"));

		String id = submit();
		assertEquals("P approve true deny true update true withdraw true", permissions("tvc600", id));
		// Once tvc600 has approved, it can no longer update or withdraw the request, while tvc500
		// may still approve or deny. The clinical approver role may do nothing.
		save("tvc600", id, "reasonCode", "SR", "approvalStatus", "Y", "approvalComments", "ok 600");
		assertEquals("P approve true deny true update false withdraw false", permissions("tvc500", id));
		assertEquals("P approve false deny false update false withdraw false", permissions("approver", id));

		// Takes the first clinical approver that the request's details offer and sends its type
		// and id back with 500's approval.
		JsonNode approver = call("tvc500", get("/multipact/" + id)).path("clinicalApprovers").path(0);
		save("tvc500", id, "approvalStatus", "Y", "approvedByClass", approver.path("approverType").asText(), "approvedById",
			approver.path("id").asText(), "approvalComments", "ok 500");
		// Both stations have approved, so the status moves from P to A and every action is closed.
		assertEquals("A approve false deny false update false withdraw false", permissions("tvc600", id));
		// The approvals come back 500 first, and each one is both approved and submitted.
		JsonNode approvals = call("tvc600", get("/multipact/approval"), "multiPCPId", id).path("approvals");
		List<String> decided = new ArrayList<>();
		approvals.forEach(a -> decided.add(a.path("multiPCPApproval").path("approvingStation").path("stationNumber").asText() + " "
			+ a.path("multiPCPApproval").path("approved") + " " + a.path("submitted")));
		assertEquals(List.of("500 true true", "600 true true"), decided);
		assertEquals("APPROVER, ALEX", approvals.path(0).path("multiPCPApproval").path("clinicalApprover").path("displayName").asText());
	}

	@Test
	void aRequestIsDeniedByTheOtherStation() throws Exception
	{
		String id = submit();
		save("tvc600", id, "approvalStatus", "Y");
		// A denial by the other station ends the request with status D, even though 600 has
		// already approved.
		save("tvc500", id, "approvalStatus", "N", "approvalComments", "stays here");
		assertEquals("D approve false deny false update false withdraw false", permissions("tvc500", id));
	}

	@Test
	void aRequestIsUpdatedThenWithdrawn() throws Exception
	{
		String id = submit();
		// The angle brackets in the comment are dropped when it is stored, so "moving <soon>" is
		// read back as "moving soon".
		save("tvc600", id, "reasonCode", "PR", "comment", "moving <soon>");
		JsonNode m = call("tvc600", get("/multipact/" + id)).path("multiPCP");
		assertEquals("PR moving soon", m.path("reason").path("code").asText() + " " + m.path("comments").asText());
		// A withdrawal needs the WD cancel reason and ends with status C.
		save("tvc600", id, "withdrawDecision", "Y", "withdrawReason", "WD", "withdrawComment", "changed plans");
		assertEquals("C approve false deny false update false withdraw false", permissions("tvc600", id));
		// The alert is waited for by the helper, not checked by one query, so it need not exist
		// yet when the POST returns.
		data.await("the withdrawal alert", () -> !data.list("select a.id from Alert a where a.referenceMultiPCP.id = ?1"
			+ " and a.template.code = 'MPCP_CANCELED' and a.facility.code = '600'", Long.valueOf(id)).isEmpty());
	}

	@Test
	void theApprovalAlertsAreRaisedAgain() throws Exception
	{
		String id = submit();
		String query = "select a.id from Alert a where a.referenceMultiPCP.id = ?1 and a.template.code = 'MPCP_ACTION_NEEDED'";
		// Submitting raises exactly one action-needed alert for the request; the resend is
		// compared against this count.
		data.await("the request's alert", () -> data.list(query, Long.valueOf(id)).size() == 1);
		String approvalId = data.list("select p.id from MultiPCPApproval p where p.multiPCP.id = ?1", Long.valueOf(id)).get(0).toString();

		// A resend adds a second alert next to the first instead of replacing it, which is why the
		// count becomes 2.
		JsonNode answer = call("tvc600", get("/multipact/approval/" + approvalId + "/resendAlerts"));
		assertTrue(answer.path("messages").has("multipcp.resend.alerts.success"));
		assertEquals(2, data.list(query, Long.valueOf(id)).size());
		// An unknown approval id still answers HTTP 200, with success false.
		assertFalse(call("tvc600", get("/multipact/approval/999999/resendAlerts")).path("success").asBoolean());
	}

	@Test
	void refusedRequestsAnswerAnError() throws Exception
	{
		// The unknown reason is refused before anything is stored, so the submit that follows is
		// the patient's first request.
		JsonNode unknownReason = call("tvc600", post("/multipact"), "patientId", patientId, "stationId", "600", "reasonCode", "XX");
		assertFalse(unknownReason.path("success").asBoolean());
		assertEquals("The reason code is not a Multi-PACT reason.", unknownReason.path("messages").path("reasonCode").asText());

		submit();
		// A second request for the same patient and station is refused with the
		// multipcp.alreadyexists message key.
		JsonNode twice = call("tvc600", post("/multipact"), "patientId", patientId, "stationId", "600", "reasonCode", "SR");
		assertFalse(twice.path("success").asBoolean());
		assertTrue(twice.path("messages").has("multipcp.alreadyexists"), twice.toString());
		// The approval listing needs either a patientId or a multiPCPId; with neither, it fails.
		assertFalse(call("tvc600", get("/multipact/approval")).path("success").asBoolean());
	}
}
