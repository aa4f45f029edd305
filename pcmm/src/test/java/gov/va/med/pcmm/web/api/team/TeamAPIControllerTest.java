/*
 * Drives each successful job of the team API as pcmmadmin: creating, finding, renaming and listing
 * teams, changing their status timeline, storing station capacity values, and building model teams
 * and positions. JUnit makes a new instance for each test method, so the inherited session starts
 * empty each time. A site context chosen in one call therefore carries only into the later calls
 * of the same test. Some setup skips the API: ServiceTestData seeds staff, teams and patients, and
 * PatientAssignmentService assigns patients, so the listings have assigned patients to show. Team
 * names start with T7.
 */
package gov.va.med.pcmm.web.api.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Each job of the team API through the controller: teams, their status timeline, the station's capacity
 * values, model teams and positions.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TeamAPIControllerTest extends TeamApiTestSupport
{
	@Autowired
	private ServiceTestData data;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	/**
	 * A required PCP model position for care type 7 with focus 3 at 500 is made first, so the new
	 * team is reconciled against it when created.
	 */
	@Test
	void teamsAreCreatedFoundShownAndRenamed() throws Exception
	{
		// a station model for primary care teams of the geriatrics focus at 500: one required PCP position
		assertTrue(call(post("/team/modelTeamPosition"), "careTypeId", "7", "focusId", "3", "institutionId", "500", "teamRoleId", "1",
			"required", "true").path("success").asBoolean());

		JsonNode pc = createTeam("T7 Geriatric PACT", "500", "7", "teamFocusId", "3");
		assertTrue(pc.path("success").asBoolean());
		// Reconciling the model on creation adds a Primary Care Provider position to the new team
		// and reports it in the answer.
		assertEquals("Primary Care Provider", pc.path("positionsCreatedDuringReconcile").path(0).path("teamRoleName").asText());
		// Extra form fields come through createTeam's trailing name and value pairs; here a
		// modeled capacity of 250 is added.
		JsonNode mh = createTeam("T7 Mental Health", "500", "4", "teamModeledCapacity", "250");
		assertTrue(mh.path("messages").has("team.create.success"));
		String id = pc.path("createdTeamId").asText();

		assertTrue(texts(call(get("/team/search"), "nameStartsWith", "T7 ").path("teams"), "name")
			.containsAll(List.of("T7 Geriatric PACT", "T7 Mental Health")));
		JsonNode team = call(get("/team/" + id));
		assertEquals("T7 Geriatric PACT", team.path("teamDetailsForm").path("team").path("name").asText());
		assertTrue(team.path("teamHasModelToReconcileWith").asBoolean());
		JsonNode positions = call(get("/team/" + id + "/position"));
		assertEquals(1, positions.path("positionPreceptorPreceptees").size());
		assertTrue(positions.path("positionCreationAllowed").asBoolean());
		assertEquals(0, call(get("/team/referenceData"), "teamId", id).path("teamReferenceData").path("numberOfPatientsAssigned").asInt());

		// The update sends the station, care type and focus again along with the new name.
		assertTrue(call(post("/team/" + id), "teamId", id, "teamName", "T7 Geriatric PACT 2", "teamInstitutionId", "500",
			"teamCareTypeCode", "7", "teamFocusId", "3", "teamTeamClosed", "false").path("success").asBoolean());
		// The first change set's first element records the rename with its old and new names and
		// the user who made it.
		JsonNode nameChange = call(get("/team/" + id + "/changeHistory")).path("changeSet").path(0).path("elements").path(0);
		assertEquals("T7 Geriatric PACT", nameChange.path("changedFrom").asText());
		assertEquals("T7 Geriatric PACT 2", nameChange.path("changedTo").asText());
		assertEquals("pcmmadmin", nameChange.path("changedBy").path("name").asText());

		assertTrue(call(get("/team/" + id + "/validationError")).path("success").asBoolean());
		assertEquals(0, call(get("/team/" + id + "/patientAssignment"), "active", "true").path("totalRecords").asInt());
	}

	@Test
	void timelineEventsChangeTheTeamsActiveStatus() throws Exception
	{
		String id = createTeam("T7 Timeline", "500", "4").path("createdTeamId").asText();
		// Seconds are truncated so Instant.toString gives a form like "hh:mm:ssZ", with no
		// fractional part in the parameter.
		String yesterday = ZonedDateTime.now().minusDays(1).truncatedTo(ChronoUnit.SECONDS).toInstant().toString();

		assertTrue(call(post("/team/timeLineEvent"), "teamId", id, "effectiveDate", yesterday, "status", "INACTIVE", "reasonCode", "NLN")
			.path("success").asBoolean());
		JsonNode current = call(get("/team/timeLineEvent/current"), "teamId", id).path("currentTimelineEvent");
		assertEquals("I", current.path("status").path("code").asText());
		// Search leaves out a team whose current status is inactive.
		assertFalse(texts(call(get("/team/search"), "nameStartsWith", "T7 Timeline").path("teams"), "name").contains("T7 Timeline"));

		String eventId = current.path("id").asText();
		// Editing the same event back to ACTIVE restores the team in search without adding another
		// event.
		assertTrue(call(post("/team/timeLineEvent/" + eventId), "effectiveDate", yesterday, "status", "ACTIVE", "reasonCode", "REORG")
			.path("success").asBoolean());
		assertEquals("A", call(get("/team/timeLineEvent/current"), "teamId", id).path("currentTimelineEvent").path("status").path("code").asText());
		assertTrue(texts(call(get("/team/search"), "nameStartsWith", "T7 Timeline").path("teams"), "name").contains("T7 Timeline"));

		// Deleting the edited event leaves only the event that createTeam made, and deleting that
		// one would be refused.
		assertTrue(call(delete("/team/timeLineEvent/" + eventId)).path("success").asBoolean());
		assertEquals(1, call(get("/team/timeLineEvent"), "teamId", id).path("timeLineEvent").size());
	}

	@Test
	void capacityValuesAreStoredForTheStation() throws Exception
	{
		// opening a team of station 600 moves the session there
		String id = createTeam("T7 Bravo", "600", "4").path("createdTeamId").asText();
		// Opening a team of station 600 switches the session to 600. The capacity values below are
		// posted without a station and are stored for 600.
		assertTrue(call(get("/team/" + id)).path("siteContextChanged").asBoolean());

		assertTrue(call(post("/team/primaryCareIntensity"), "intensity", "1.25").path("success").asBoolean());
		JsonNode pci = call(get("/team/primaryCareIntensity")).path("primaryCareIntensity");
		assertEquals("600", pci.path("institution").path("stationNumber").asText());
		assertEquals(1.25, pci.path("intensity").asDouble());
		// The worksheet for care type 7 reflects the intensity just stored for 600, and its
		// adjustment and panel size are read back as computed by the service.
		JsonNode worksheet = call(get("/team/modelCapacity"), "careTypeCode", "7").path("pcModelCapacityData").path("capaWorksheet");
		assertEquals(0.9, worksheet.path("intensityAdjustment").asDouble());
		assertEquals(1080, worksheet.path("adjustedModelPanelSize").asLong());

		assertTrue(call(post("/team/modelCapacity"), "teamCareTypeCode", "4", "teamAdjustedModelPanelSize", "900").path("success").asBoolean());
		JsonNode mh = call(get("/team/modelCapacity"), "careTypeCode", "4").path("modelCapacityData");
		assertEquals(900, mh.path("panelSizeAdjustment").path("adjustedModelPanelSize").asLong());
		// The newest entry of the history carries the 900 just posted.
		assertEquals(900, mh.path("sizeAdjustmentHistory").path(0).path("nextAdjustedModelPanelSize").asLong());
	}

	@Test
	void modelTeamsAndPositionsAreSearchedBuiltChangedAndDeleted() throws Exception
	{
		String teamId = createTeam("T7 HBPC", "600", "8").path("createdTeamId").asText();
		// GET builds an unsaved position for role 3, code AP, under a model team that has no id
		// yet.
		JsonNode built = call(get("/team/modelTeamPosition"), "institutionId", "600", "careTypeId", "8", "teamRoleId", "3");
		assertEquals("AP", built.path("modelTeamPosition").path("teamRole").path("code").asText());
		assertTrue(built.path("modelTeam").path("id").isNull());

		// creating the model position reconciles the station's HBPC team with it
		JsonNode created = call(post("/team/modelTeamPosition"), "careTypeId", "8", "institutionId", "600", "teamRoleId", "3",
			"reconOption", "true");
		String mtpId = created.path("modelTeamPositionId").asText();
		assertEquals("Associate Provider", created.path("reconcileResults").path("Team[" + teamId + ", T7 HBPC]").path(0).path("teamRoleName").asText());
		assertEquals(1, call(get("/team/modelTeam"), "careTypeId", "8", "institutionId", "600").path("modelTeam").path("modelTeamPositions").size());
		assertTrue(call(get("/team/modelTeamPosition/" + mtpId)).path("success").asBoolean());

		JsonNode updated = call(post("/team/modelTeamPosition/" + mtpId), "required", "true");
		assertTrue(updated.path("modelTeam").path("modelTeamPositions").path(0).path("required").asBoolean());
		JsonNode reconciled = call(get("/team/" + teamId + "/modelReconciliation"));
		assertTrue(reconciled.path("success").asBoolean());
		// The team already has its Associate Provider position, so reconciling again creates
		// nothing and the answer has no such field.
		assertTrue(reconciled.path("positionsCreatedDuringReconcile").isMissingNode());

		assertTrue(call(delete("/team/modelTeamPosition/" + mtpId)).path("success").asBoolean());
		// Deleting the model team's only position leaves the station with no model team for care
		// type 8.
		assertTrue(call(get("/team/modelTeam"), "careTypeId", "8", "institutionId", "600").has("noResultsMessage"));
	}

	@Test
	void theStationsTeamsAndATeamsPatientsAreListedWithTheirProviders() throws Exception
	{
		Staff pcp = data.staff("101", "500");
		Team team = data.team("T7 Patients", "500", pcp);
		long patientId = data.patient("LISTED", "500:1001").getId();
		// Assigning through the service gives the team's lists a patient with a direct care
		// provider to show.
		patientAssignmentService.assignPatientToTeam(team.getId(), patientId, ZonedDateTime.now(), null, data.signIn("pcmmadmin"), null);

		JsonNode row = call(get("/team/" + team.getId() + "/patientAssignment"), "active", "true").path("data").path(0);
		assertEquals(patientId, row.path("patientId").asLong());
		assertTrue(row.path("directCareProviders").path(0).asText().startsWith("Primary Care Provider: "));
		JsonNode position = call(get("/team/" + team.getId() + "/position")).path("positionPreceptorPreceptees").path(0);
		assertEquals(1, position.path("currentlyAssignedPatients").asInt());
		assertTrue(position.path("directCareProvider").asBoolean());
		// The team's one PCP position counts as one provider position in its capacity worksheet.
		assertEquals(1, call(get("/team/" + team.getId())).path("capaWorksheet").path("providerPositionCount").asInt());

		String inactiveId = createTeam("T7 Inactive", "500", "4").path("createdTeamId").asText();
		assertTrue(call(post("/team/timeLineEvent"), "teamId", inactiveId, "effectiveDate", ZonedDateTime.now().minusDays(1).toInstant().toString(),
			"status", "INACTIVE", "reasonCode", "NLN").path("success").asBoolean());
		Map<String, JsonNode> all = new HashMap<>();
		// Teams are indexed by name so each team's row can be checked wherever it falls in the
		// list.
		call(get("/team"), "statusFilter", "All").path("teams").forEach(t -> all.put(t.path("name").asText(), t));
		JsonNode listed = all.get("T7 Patients");
		assertEquals("500", listed.path("station").asText());
		assertEquals("Primary Care", listed.path("careType").asText());
		assertEquals("true", listed.path("currentlyActive").asText());
		assertEquals(1, listed.path("patientsAssignedActive").asInt());
		// The PCP name is shown as "Last, First Middle".
		assertEquals(pcp.getLastName() + ", " + pcp.getFirstName() + " " + pcp.getMiddleName(), listed.path("pcpStaffName").asText());
		assertEquals("false", all.get("T7 Inactive").path("currentlyActive").asText());
		// The Active filter keeps T7 Patients and leaves out the team made inactive yesterday.
		List<String> active = texts(call(get("/team"), "statusFilter", "Active").path("teams"), "name");
		assertTrue(active.contains("T7 Patients"));
		assertFalse(active.contains("T7 Inactive"));
	}

	@Test
	void aRefusedTeamChangeChangesNothing() throws Exception
	{
		Team team = data.team("T7 Refused", "500", data.staff("101", "500"));
		patientAssignmentService.assignPatientToTeam(team.getId(), data.patient("REFUSED", "500:1002").getId(), ZonedDateTime.now(), null,
			data.signIn("pcmmadmin"), null);
		String id = team.getId().toString();
		// The station change to 600 is refused with an ERROR message while the answer stays HTTP
		// 200.
		assertEquals("Station change is not permitted.", call(post("/team/" + id), "teamId", id, "teamName", "T7 Moved",
			"teamInstitutionId", "600", "teamCareTypeCode", "7").path("messages").path("ERROR").asText());
		createTeam("T7 Taken", "500", "4");
		// The rename is refused because T7 Taken is already used at 500. The team's name is then
		// read from the database to confirm that neither refused change was stored.
		assertFalse(call(post("/team/" + id), "teamId", id, "teamName", "T7 Taken", "teamInstitutionId", "500", "teamCareTypeCode", "7",
			"teamTeamClosed", "false").path("success").asBoolean());
		assertEquals("T7 Refused", data.find(Team.class, team.getId()).getName());
	}
}
