package gov.va.med.pcmm.web.api.team;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Calls the team API as the seeded user pcmmadmin (stations 500 and 600) and reads the JSON answers.
 */
abstract class TeamApiTestSupport
{
	@Autowired
	protected MockMvc mvc;

	private final ObjectMapper mapper = new ObjectMapper();

	/** the session of the calls; a test may replace it to keep a site context */
	protected MockHttpSession session = new MockHttpSession();

	/**
	 * @param params request parameters, as name and value pairs
	 * @return the answer (HTTP 200 expected)
	 */
	protected JsonNode call(MockHttpServletRequestBuilder request, String... params) throws Exception
	{
		// Pairs are read two at a time, so an odd count leaves a name without a value and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Every call sends the same session and the seeded credentials. Any status other than 200
		// fails the test before the body is read.
		String body = mvc.perform(request.session(session).with(httpBasic("pcmmadmin", "password")))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return mapper.readTree(body);
	}

	/**
	 * Creates a team active since 2026-01-01.
	 */
	protected JsonNode createTeam(String name, String institutionId, String careTypeCode, String... more) throws Exception
	{
		// This is copied into an ArrayList because List.of is unmodifiable. Extra pairs follow the
		// defaults, so repeating a default name sends both values.
		List<String> params = new ArrayList<>(List.of("teamName", name, "teamInstitutionId", institutionId, "teamCareTypeCode", careTypeCode,
			"timelineCommandEffectiveDate", "2026-01-01T00:00:00Z", "timelineCommandStatusCode", "A", "timelineCommandReasonCode", "NEW"));
		params.addAll(List.of(more));
		return call(post("/team"), params.toArray(new String[0]));
	}

	protected static List<String> texts(JsonNode array, String field)
	{
		List<String> result = new ArrayList<>();
		// A missing field gives an empty string, because path never returns null.
		array.forEach(n -> result.add(n.path(field).asText()));
		return result;
	}
}
