package gov.va.med.pcmm.web.api.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The refusals of the team API: the form validators, the rules of the timeline and model team services, and
 * the permissions.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TeamAPIControllerRulesTest extends TeamApiTestSupport
{
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void theTeamFormIsValidatedAndNothingIsCreatedOnError() throws Exception
	{
		int teams = call(get("/team/search"), "nameStartsWith", "").path("teams").size();
		JsonNode blank = createTeam(" ", "500", "4");
		assertFalse(blank.path("success").asBoolean());
		assertEquals("The team name is required.", blank.path("messages").path("team.name").asText());

		createTeam("T7R Taken", "500", "4");
		assertEquals("Another team of station 500 is already named T7R Taken.",
			createTeam("T7R Taken", "500", "9").path("messages").path("team.name").asText());
		JsonNode noReason = createTeam("T7R Override", "500", "4", "teamAllowOverride", "true", "teamCapacityOverride", "20");
		assertEquals("A reason is required for the override capacity.", noReason.path("messages").path("team.capacityOverrideReason").asText());
		JsonNode noDate = call(post("/team"), "teamName", "T7R No Date", "teamInstitutionId", "500", "teamCareTypeCode", "4",
			"timelineCommandStatusCode", "A");
		assertEquals("The effective date of the team status is required.", noDate.path("messages").path("timelineCommandEffectiveDate").asText());
		assertEquals(teams + 1, call(get("/team/search"), "nameStartsWith", "").path("teams").size());
	}

	@Test
	void theCapacityFormsAreValidated() throws Exception
	{
		JsonNode pci = call(post("/team/primaryCareIntensity"), "intensity", "0");
		assertEquals("pci.intensity.range", pci.path("dataVlidationErrors").path(0).path("code").asText());
		JsonNode nva = call(post("/team/modelCapacity"), "teamCareTypeCode", "9", "teamAdjustedModelPanelSize", "100");
		assertEquals("Stations do not set the model panel size of care type Non-VA Care.", nva.path("messages").path("teamCareTypeCode").asText());
		JsonNode size = call(post("/team/modelCapacity"), "teamCareTypeCode", "4", "teamAdjustedModelPanelSize", "0");
		assertEquals("The adjusted model panel size must be greater than 0.", size.path("messages").path("teamAdjustedModelPanelSize").asText());
	}

	@Test
	void timelineAndModelServicesRefuseBrokenRules() throws Exception
	{
		String teamId = createTeam("T7R Timeline", "500", "4").path("createdTeamId").asText();
		JsonNode noDate = call(post("/team/timeLineEvent"), "teamId", teamId, "status", "INACTIVE");
		assertEquals("The effective date of the event is required.", noDate.path("messages").path("effectiveDate").asText());
		String onlyEvent = call(get("/team/timeLineEvent"), "teamId", teamId).path("timeLineEvent").path(0).path("id").asText();
		assertEquals("The only status event of team T7R Timeline cannot be deleted.",
			call(delete("/team/timeLineEvent/" + onlyEvent)).path("messages").path("team.statusTimeline.error.lastEvent").asText());

		call(post("/team/modelTeamPosition"), "careTypeId", "5", "institutionId", "500", "teamRoleId", "7");
		assertEquals("The model team already has a Care Manager position.", call(post("/team/modelTeamPosition"), "careTypeId", "5",
			"institutionId", "500", "teamRoleId", "7").path("messages").path("modelTeam.position.error.duplicateRole").asText());
		assertEquals("Team role Primary Care Provider is not a role of care type Integrated Care Management.", call(post("/team/modelTeamPosition"),
			"careTypeId", "5", "institutionId", "500", "teamRoleId", "1").path("messages").path("modelTeam.position.error.roleNotOfCareType").asText());
	}

	@Test
	void theEndpointsAskForTheirPermissions() throws Exception
	{
		// tvc500 may read teams but not create or change them, nor read the model configuration
		mvc.perform(get("/team/search").with(httpBasic("tvc500", "password"))).andExpect(status().isOk());
		mvc.perform(post("/team").param("teamName", "T7R Denied").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(post("/team/timeLineEvent").param("teamId", "1").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(get("/team/modelTeamReferenceData").with(httpBasic("tvc500", "password"))).andExpect(status().isForbidden());
		mvc.perform(get("/team/search").with(httpBasic("tvc500", "wrong"))).andExpect(status().isUnauthorized());
		// the stored password is a hash, which does not sign in itself
		String stored = jdbc.queryForObject("select PASSWORD from PCMM.CISS_USER where USER_NAME = 'tvc500'", String.class);
		mvc.perform(get("/team/search").with(httpBasic("tvc500", stored))).andExpect(status().isUnauthorized());
		// any one of the permissions listed is enough (the names are separate arguments)
		assertEquals(true, call(get("/team/modelTeamReferenceData")).path("nationalAdmin").asBoolean());
	}
}
