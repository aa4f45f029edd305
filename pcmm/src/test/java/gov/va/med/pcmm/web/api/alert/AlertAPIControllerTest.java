/*
 * Calls the alert REST endpoints through MockMvc, signing in with HTTP basic as tvc500 or tvc600,
 * on alerts created directly through AlertService for a patient at station 500. call adds request
 * parameters as name/value pairs, requires HTTP 200 and parses the body as JSON. Failures are
 * therefore checked from the body's success flag and ERROR message, not from status codes. The
 * tests cover the summary and list per station, storing a comment, three ways to close alerts, the
 * action's destination, and the answers for an unknown id or a station that is not the user's.
 */
package gov.va.med.pcmm.web.api.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.service.ServiceTestData;
import gov.va.med.pcmm.service.alert.AlertService;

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
 * The alert API as the coordinator of station 500 (tvc500) and of 600 (tvc600), on Multi-PACT alerts of a
 * patient at 500.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AlertAPIControllerTest
{
	@Autowired
	private MockMvc mvc;

	@Autowired
	private ServiceTestData data;

	@Autowired
	private AlertService alertService;

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Set before each test from the patient returned for "500:1001".
	 */
	private long patientId;

	@BeforeEach
	void patient()
	{
		patientId = data.patient("ALERTAPI", "500:1001").getId();
	}

	/**
	 * Creates, inside a transaction, a MULTIPCP_REQUEST_ACTION_NEEDED alert for station 500 on the
	 * patient with the message "decide", and returns its id.
	 */
	private long alert()
	{
		return data.tx(() -> alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_ACTION_NEEDED, 500L, null, null, patientId,
				null, false, null, null, "decide", null)).getId();
	}

	private JsonNode call(String user, MockHttpServletRequestBuilder request, String... params) throws Exception
	{
		// params alternates names and values, so its length must be even; an odd length throws on
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mapper.readTree(mvc.perform(request.with(httpBasic(user, "password"))).andExpect(status().isOk())
			.andReturn().getResponse().getContentAsString());
	}

	/**
	 * Ids come in response order; an entry without an id reads as 0.
	 */
	private static List<Long> ids(JsonNode alerts)
	{
		List<Long> ids = new ArrayList<>();
		alerts.forEach(a -> ids.add(a.path("id").asLong()));
		return ids;
	}

	/**
	 * Only completed alerts add a row, so an alert still open shrinks the list and fails the
	 * comparison in the test.
	 */
	private List<Object> completedBy(long... alertIds)
	{
		List<Object> result = new ArrayList<>();
		for (long id : alertIds) {
			result.addAll(data.list("select a.completedBy from Alert a where a.id = ?1 and a.completedDate is not null", id));
		}
		return result;
	}

	@Test
	void summaryAndListShowTheOpenAlertsOfTheUsersStations() throws Exception
	{
		long id = alert();
		JsonNode summary = call("tvc500", get("/alert/summary")).path("alertsSummary");
		assertEquals("500", summary.path(0).path("institution").path("stationNumber").asText());
		// At least one, because other alerts at 500 may already exist.
		assertTrue(summary.path(0).path("alertCount").asLong() >= 1);
		// Every summary entry for tvc600 must be station 600; an empty summary also passes.
		call("tvc600", get("/alert/summary")).path("alertsSummary").forEach(s -> assertEquals("600", s.path("institution").path("stationNumber").asText()));

		JsonNode list = call("tvc500", get("/alert"), "stationId", "500");
		assertTrue(ids(list.path("alerts")).contains(id));
		// The alert's message is found at the index of its id in the list.
		assertEquals("decide", list.path("alerts").get(ids(list.path("alerts")).indexOf(id)).path("message").asText());
	}

	@Test
	void commentIsStoredAndAlertsAreDisposed() throws Exception
	{
		long a = alert(), b = alert(), c = alert(), d = alert();
		assertTrue(call("tvc500", post("/alert/" + a + "/comment"), "alertComment", " call <b>TVC</b> ").path("success").asBoolean());
		// The stored comment is trimmed and its angle brackets dropped; toString of the one-row
		// list adds the square brackets.
		assertEquals("[call bTVC/b]", data.list("select a.comment from Alert a where a.id = ?1", a).toString());

		assertTrue(call("tvc500", post("/alert/" + a + "/markAsComplete")).path("success").asBoolean());
		assertTrue(call("tvc500", delete("/alert/" + b)).path("success").asBoolean());
		assertTrue(call("tvc500", delete("/alert/multiple"), "selectedAlertIds", c + "," + d).path("success").asBoolean());
		// All four alerts end completed by tvc500, whether closed by marking complete, by a single
		// delete or by a multiple delete.
		assertEquals(List.of("tvc500", "tvc500", "tvc500", "tvc500"), completedBy(a, b, c, d));
		assertFalse(ids(call("tvc500", get("/alert"), "stationId", "500").path("alerts")).contains(c));
		// Closed alerts are listed only when closed=true is passed.
		assertTrue(ids(call("tvc500", get("/alert"), "stationId", "500", "closed", "true").path("alerts")).contains(c));
	}

	@Test
	void actionNamesTheDestination() throws Exception
	{
		JsonNode action = call("tvc500", get("/alert/" + alert() + "/action"));
		assertEquals("patientProfile", action.path("destination").asText());
		assertEquals(patientId, action.path("patientId").asLong());
	}

	@Test
	void anUnknownAlertOrAStationNotTheUsersAnswersAFailure() throws Exception
	{
		// Each of the five calls on the unknown id 999999 must still answer 200, with success
		// false and an ERROR message naming the id.
		for (MockHttpServletRequestBuilder request : List.of(get("/alert/999999/action"), post("/alert/999999/comment"),
				post("/alert/999999/markAsComplete"), delete("/alert/999999"), delete("/alert/multiple?selectedAlertIds=999999"))) {
			JsonNode answer = call("tvc500", request);
			assertFalse(answer.path("success").asBoolean());
			assertTrue(answer.path("messages").path("ERROR").asText().contains("999999"), answer.toString());
		}
		// Asking for station 600 as tvc500 also answers 200, with an ERROR message that denies
		// access.
		JsonNode denied = call("tvc500", get("/alert"), "stationId", "600");
		assertEquals("Access to station 600 is not granted to tvc500.", denied.path("messages").path("ERROR").asText());
	}
}
