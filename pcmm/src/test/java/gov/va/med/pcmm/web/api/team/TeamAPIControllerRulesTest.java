/*
 * Checks how the team API refuses input: form validation messages keyed by field, service rule
 * messages keyed by message code, HTTP 403 and 401 from security, and an ERROR message for
 * stations the user does not work at. Most calls go through the inherited call as pcmmadmin, which
 * expects HTTP 200, so refusals are read from the answer's success flag and messages. The
 * permission test calls mvc directly because it expects other statuses. Team names start with T7R,
 * and the database is changed directly only to add a user and to move a model team to another
 * station.
 */
package gov.va.med.pcmm.web.api.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeamPosition;
import gov.va.med.pcmm.service.ServiceTestData;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The refusals of the team API: the form validators, the rules of the timeline and model team services, and
 * the permissions.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TeamAPIControllerRulesTest extends TeamApiTestSupport
{
	/**
	 * Used to run work in transactions and to look up entities by id.
	 */
	@Autowired
	private ServiceTestData data;

	/**
	 * Bound to the pcmmEntityManagerFactory unit, so native SQL reaches the PCMM schema tables
	 * that hold users, roles and permissions.
	 */
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Test
	void theTeamFormIsValidatedAndNothingIsCreatedOnError() throws Exception
	{
		// An empty prefix counts the teams already listed. At the end exactly one more must
		// appear, the first T7R Taken; for example, 12 before gives 13 after.
		int teams = call(get("/team/search"), "nameStartsWith", "").path("teams").size();
		JsonNode blank = createTeam(" ", "500", "4");
		assertFalse(blank.path("success").asBoolean());
		assertEquals("The team name is required.", blank.path("messages").path("team.name").asText());

		// The second T7R Taken is refused for its name at station 500 even though its care type
		// differs.
		createTeam("T7R Taken", "500", "4");
		assertEquals("Another team of station 500 is already named T7R Taken.",
			createTeam("T7R Taken", "500", "9").path("messages").path("team.name").asText());
		// Allowing a capacity override with a value of 20 also requires a reason.
		JsonNode noReason = createTeam("T7R Override", "500", "4", "teamAllowOverride", "true", "teamCapacityOverride", "20");
		assertEquals("A reason is required for the override capacity.", noReason.path("messages").path("team.capacityOverrideReason").asText());
		// Posts the form directly because createTeam always sends an effective date; here a status
		// is given without one.
		JsonNode noDate = call(post("/team"), "teamName", "T7R No Date", "teamInstitutionId", "500", "teamCareTypeCode", "4",
			"timelineCommandStatusCode", "A");
		assertEquals("The effective date of the team status is required.", noDate.path("messages").path("timelineCommandEffectiveDate").asText());
		assertEquals(teams + 1, call(get("/team/search"), "nameStartsWith", "").path("teams").size());
	}

	@Test
	void theCapacityFormsAreValidated() throws Exception
	{
		// This endpoint reports errors as a list of codes under dataVlidationErrors rather than as
		// a messages map.
		JsonNode pci = call(post("/team/primaryCareIntensity"), "intensity", "0");
		assertEquals("pci.intensity.range", pci.path("dataVlidationErrors").path(0).path("code").asText());
		// For care type 9 the model panel size is refused whatever the value. For care type 4 only
		// a size of 0 or less is refused, as the next check shows.
		JsonNode nva = call(post("/team/modelCapacity"), "teamCareTypeCode", "9", "teamAdjustedModelPanelSize", "100");
		assertEquals("Stations do not set the model panel size of care type Non-VA Care.", nva.path("messages").path("teamCareTypeCode").asText());
		JsonNode size = call(post("/team/modelCapacity"), "teamCareTypeCode", "4", "teamAdjustedModelPanelSize", "0");
		assertEquals("The adjusted model panel size must be greater than 0.", size.path("messages").path("teamAdjustedModelPanelSize").asText());
	}

	@Test
	void timelineAndModelServicesRefuseBrokenRules() throws Exception
	{
		String teamId = createTeam("T7R Timeline", "500", "4").path("createdTeamId").asText();
		// Each timeline event must have an effective date; a status on its own is refused.
		JsonNode noDate = call(post("/team/timeLineEvent"), "teamId", teamId, "status", "INACTIVE");
		assertEquals("The effective date of the event is required.", noDate.path("messages").path("effectiveDate").asText());
		// The event that createTeam made is the team's only one, and a team must keep at least one
		// status event.
		String onlyEvent = call(get("/team/timeLineEvent"), "teamId", teamId).path("timeLineEvent").path(0).path("id").asText();
		assertEquals("The only status event of team T7R Timeline cannot be deleted.",
			call(delete("/team/timeLineEvent/" + onlyEvent)).path("messages").path("team.statusTimeline.error.lastEvent").asText());

		// The result of this call is not checked. Whether it creates the Care Manager position or
		// is itself a duplicate, the identical next call must be refused.
		call(post("/team/modelTeamPosition"), "careTypeId", "5", "institutionId", "500", "teamRoleId", "7");
		assertEquals("The model team already has a Care Manager position.", call(post("/team/modelTeamPosition"), "careTypeId", "5",
			"institutionId", "500", "teamRoleId", "7").path("messages").path("modelTeam.position.error.duplicateRole").asText());
		// Role 1 is refused for care type 5 because that care type does not include it.
		assertEquals("Team role Primary Care Provider is not a role of care type Integrated Care Management.", call(post("/team/modelTeamPosition"),
			"careTypeId", "5", "institutionId", "500", "teamRoleId", "1").path("messages").path("modelTeam.position.error.roleNotOfCareType").asText());
	}

	/**
	 * Uses mvc directly so the 403 and 401 answers can be asserted; the inherited call would fail
	 * on anything but 200.
	 */
	@Test
	void theEndpointsAskForTheirPermissions() throws Exception
	{
		// tvc500 may read teams but not create or change them, nor read the model configuration
		mvc.perform(get("/team/search").with(httpBasic("tvc500", "password"))).andExpect(status().isOk());
		mvc.perform(post("/team").param("teamName", "T7R Denied").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(post("/team/timeLineEvent").param("teamId", "1").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(get("/team/modelTeamReferenceData").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(post("/team/modelCapacity").param("teamCareTypeCode", "4").param("teamAdjustedModelPanelSize", "900")
			.with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		// A wrong password is refused with 401 before any permission is checked.
		mvc.perform(get("/team/search").with(httpBasic("tvc500", "wrong"))).andExpect(status().isUnauthorized());
		// the stored password is a hash, which does not sign in itself
		String stored = data.tx(() -> (String) em.createNativeQuery("select PASSWORD from PCMM.CISS_USER where USER_NAME = 'tvc500'").getSingleResult());
		mvc.perform(get("/team/search").with(httpBasic("tvc500", stored))).andExpect(status().isUnauthorized());
		// any one of the permissions listed is enough (the names are separate arguments)
		assertEquals(true, call(get("/team/modelTeamReferenceData")).path("nationalAdmin").asBoolean());
	}

	/**
	 * Adds the user spec500 at station 500, with a role that holds Read Team and Update Specialty
	 * Team.
	 */
	@Test
	void aTeamsNewCareTypeAsksForItsPermission() throws Exception
	{
		// spec500 (station 500) may update specialty teams only
		data.inTx(() -> em.createNativeQuery("INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, DISABLED_IND, TIME_ZONE) VALUES"
			+ " ('spec500', '$2a$10$oisrpBQ6jCA4lFwTtz8DOOF6kq7UJgZNhL2yQqjJkwe6GMQwNeEte', FALSE, 'America/New_York'); INSERT INTO PCMM.CISS_ROLE (NAME) VALUES ('Specialty Editor');"
			+ " INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID) SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID"
			+ " FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p WHERE r.NAME = 'Specialty Editor' AND p.NAME IN ('Read Team', 'Update Specialty Team');"
			+ " INSERT INTO PCMM.CISS_USER_ROLE (CISS_USER_ID, CISS_ROLE_ID) SELECT u.CISS_USER_ID, r.CISS_ROLE_ID FROM PCMM.CISS_USER u,"
			+ " PCMM.CISS_ROLE r WHERE u.USER_NAME = 'spec500' AND r.NAME = 'Specialty Editor'; INSERT INTO PCMM.CISS_USER_DUTY_STATION"
			+ " (CISS_USER_ID, VA_INSTITUTION_ID) SELECT CISS_USER_ID, 500 FROM PCMM.CISS_USER WHERE USER_NAME = 'spec500'").executeUpdate());
		// The team is created as pcmmadmin, because spec500 holds no permission to create teams.
		String id = createTeam("T7R Specialty", "500", "5").path("createdTeamId").asText();
		// spec500 works at 500 and holds an update permission, but moving the team to care type 7
		// is still refused with 403.
		mvc.perform(post("/team/" + id).param("teamId", id).param("teamName", "T7R Specialty").param("teamInstitutionId", "500")
			.param("teamCareTypeCode", "7").with(httpBasic("spec500", "password"))).andExpect(status().isForbidden());
	}

	@Test
	void teamsAndModelsOfAStationNotTheUsersAreRefused() throws Exception
	{
		// pcmmadmin works at 500 and 600, not at V23 (institution 23)
		String refused = "Access to station V23 is not granted to pcmmadmin.";
		// Station access is checked before the form is saved, and the refusal comes back under the
		// ERROR key with HTTP 200.
		assertEquals(refused, createTeam("T7R Foreign", "23", "4").path("messages").path("ERROR").asText());
		assertEquals(refused, call(post("/team/modelTeamPosition"), "careTypeId", "4", "institutionId", "23", "teamRoleId", "7")
			.path("messages").path("ERROR").asText());
		// A position is first created at 500, where pcmmadmin is allowed, so there is an id to
		// update and delete.
		Long mtpId = call(post("/team/modelTeamPosition"), "careTypeId", "9", "institutionId", "500", "teamRoleId", "7")
			.path("modelTeamPositionId").asLong();
		// Moving the model team to institution 23 directly in the database makes the update and
		// delete refused for the model team's station.
		data.inTx(() -> data.find(ModelTeamPosition.class, mtpId).getModelTeam().setInstitution(data.find(Institution.class, 23L)));
		assertEquals(refused, call(post("/team/modelTeamPosition/" + mtpId), "required", "true").path("messages").path("ERROR").asText());
		assertEquals(refused, call(delete("/team/modelTeamPosition/" + mtpId)).path("messages").path("ERROR").asText());
	}
}
