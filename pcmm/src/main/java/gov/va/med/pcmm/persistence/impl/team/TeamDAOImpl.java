/*
 * Reads and updates Team rows by building JPQL or native SQL strings and running them through the
 * shared entity manager em. Most JPQL methods collect where-items and a named-parameter map and
 * pass them to the inherited constructQuery helper. Search methods add one condition per non-null
 * argument, so a null argument means no filter on that field. Bulk updates bypass managed entities
 * and end with flushIfDebug. listAllTeams and isVistaSynchronizationLocked go straight to SQL
 * tables.
 */
package gov.va.med.pcmm.persistence.impl.team;

import gov.va.med.ciss.util.security.ESAPIValidationType;
import gov.va.med.ciss.util.security.ESAPIValidator;
import gov.va.med.pcmm.model.BinaryObject;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.views.TeamStatusTimelineInterval;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedWithIenDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for Team; JPQL that selects or updates Team takes the entity name from
 * getPersistentClassName rather than a literal.
 */
@Repository
public class TeamDAOImpl
	extends GenericHibernateSortedWithIenDAOImpl<Team>
	implements TeamDAO
{

	/**
	 * Default row cap for findByCriteria and findByIEN, read from configuration; a
	 * QueryCustomization row limitation replaces it for one call.
	 */
	@Value("${teamSearch.maxResults}")
	private int maxResults;

	/**
	 * When true, findTeamsNeedingValidation returns teams with care type code '4' ahead of all
	 * others by running two queries and concatenating the results.
	 */
	@Value("${teamNeedingValidationSearch.prioritizeMentalHealth}")
	private boolean prioritizeMentalHealth;

	/**
	 * Each non-null filter argument adds one ANDed condition and one parameter, so a call with
	 * every filter null returns up to maxResults teams. Only the first customization element is
	 * read; extra ones are ignored.
	 */
	@Override
	public List<Team> findByCriteria
		(Long teamId, Integer version, Boolean validationNeeded, Boolean syncNeededAfterValidation, String name, boolean wildcardName,
		 Collection<Long> stationIds, ZonedDateTime activeAsOfDate, LookupCriteria<CareType.CareTypeValue> careType,
		 LookupCriteria<Focus.FocusType> focus, QueryCustomization... customization)
	{
		// The alias t is fixed because the where-items, the LookupCriteria appends and the
		// customization joins all refer to it.
		StringBuilder sb = new StringBuilder("select t from ").append(getPersistentClassName()).append(" t");
		// A fresh QueryCustomization stands in when none is passed, so cust is never null below.
		QueryCustomization cust = ArrayUtils.isEmpty(customization) ? new QueryCustomization() : customization[0];
		// Customization joins go right after the Team range variable and before the optional
		// interval entity added next.
		cust.appendRemainingJoins(sb, "t");

		// The interval entity is added as a second range variable; the condition t = ti.team below
		// turns that cross product into a join on the team.
		if (activeAsOfDate != null) {
			sb.append(" , ").append(TeamStatusTimelineInterval.class.getName()).append(" ti");
		}

		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		// Keeps teams that have an ACTIVE interval covering the date, with start inclusive, end
		// exclusive and null bounds open. For example, an interval running from day 1 to day 10
		// matches an as-of date of day 1 but not day 10. A team with several such intervals can
		// appear more than once.
		if (activeAsOfDate != null) {
			whereClauseItems.add("t = ti.team");
			whereClauseItems.add("(ti.startDate is null or ti.startDate <= :activeAsOfDate)");
			whereClauseItems.add("(ti.endDate is null or ti.endDate > :activeAsOfDate)");
			params.put("activeAsOfDate", activeAsOfDate);
			whereClauseItems.add("ti.status.code = :activeStatus");
			params.put("activeStatus", PCMMStatus.PCMMStatusType.ACTIVE.getCode());
		}
		if (teamId != null) {
			whereClauseItems.add("t.id = :id");
			params.put("id", teamId);
		}
		if (version != null) {
			whereClauseItems.add("t.version = :version");
			params.put("version", version);
		}
		if (validationNeeded != null) {
			whereClauseItems.add("t.validationNeeded = :validationNeeded");
			params.put("validationNeeded", validationNeeded);
		}
		if (syncNeededAfterValidation != null) {
			whereClauseItems.add("t.syncNeededAfterValidation = :syncNeededAfterValidation");
			params.put("syncNeededAfterValidation", syncNeededAfterValidation);
		}
		// The argument is lower-cased before binding. With wildcardName it becomes a prefix
		// pattern, so "abc" is bound as "abc%" and matches any name starting with it; otherwise
		// the comparison is exact.
		if (name != null) {
			if (wildcardName) {
				whereClauseItems.add("t.name like :name");
				params.put("name", name.toLowerCase() + "%");
			} else {
				whereClauseItems.add("t.name = :name");
				params.put("name", name.toLowerCase());
			}
		}
		// Station ids are matched against the id of the team's institution.
		if (stationIds != null) {
			whereClauseItems.add("t.institution.id in (:stationIds)");
			params.put("stationIds", stationIds);
		}
		// LookupCriteria writes its own condition and parameters for the given code path into the
		// same list and map.
		if (careType != null) {
			careType.append(whereClauseItems, params, "t.careType.code");
		}
		if (focus != null) {
			focus.append(whereClauseItems, params, "t.focus.code");
		}

		Query q = constructQuery(em, sb, whereClauseItems, params, null, cust);

		// A local copy is used so a per-call row limitation never changes the configured default
		// shared by every call.
		int maxResults = this.maxResults;
		if (cust.getRowLimitation() != null) {
			maxResults = cust.getRowLimitation();
		}

		return q.setMaxResults(maxResults).getResultList();
	}

	/**
	 * Returns one Object[] per team in the given stations, with columns in the order of the final
	 * SELECT list, sorted by team name. A statusFilter of "All" skips status filtering; "Active"
	 * filters on status id 1, and any other value filters on 2.
	 */
	@Override
	public List<Object[]> listAllTeams(List<Long> stationIds, String statusFilter) {

		boolean applyStatusFilter = !statusFilter.equals("All");

		// q1 pairs each team with its status-history row that has the latest effective date not
		// after now, or keeps the team if it has no history. q2 and q3 count current assignments
		// per team whose status code is 'A' or 'P'. q5 attaches the current member of a position
		// with PRIMARY_TEAM_CONTACT_IND 'Y', and q7 a current member of a primary-care role
		// position on teams whose care type code is 7. A team can match several rows, so
		// ROW_NUMBER numbers them per teamId and rowNum = 1 keeps one; ordering by teamId inside
		// the partition prefers none of them.
		String query = " WITH addRowNum AS ( " +
			"	SELECT *, " +
			" 		ROW_NUMBER() OVER(PARTITION BY teamId ORDER BY teamId DESC) AS rowNum " +
			"	FROM ( " +
				" 		SELECT t.TEAM_ID AS teamId, " +
				" 			t.VA_INSTITUTION_ID AS vaInstitutionID, " +
				" 			t.TEAM_NAME AS teamName, " +
				" 			ct.NAME AS careType, " +
				" 			ct.CODE AS careTypeCode, " +
				" 			ct.PCM_STD_TEAM_CARE_TYPE_ID AS careTypeId, " +
				"			tf.NAME AS focus, " +
				" 			tf2.NAME AS focus2,  " +
				" 			t.TEAM_CLOSED_IND AS teamClosed, " +
				"			tsh.PCM_STD_STATUS_ID AS teamActive, " +
				"			t.MODELED_CAPACITY AS modeledCapacity, " +
				" 			t.ADJUSTED_OVERRIDE_CAPACITY AS adjustedCapacity, " +
				" 			t.ALLOW_OVERRIDE_IND AS teamAllowOverride, " +
				"			sii.stationNumber AS stationNumber " +
				"		FROM PCMM.TEAM t " +
				" 			LEFT OUTER JOIN PCMM.PCM_STD_TEAM_CARE_TYPE ct ON ct.PCM_STD_TEAM_CARE_TYPE_ID = t.PCM_STD_TEAM_CARE_TYPE_ID " +
				" 			LEFT OUTER JOIN PCMM.PCM_STD_TEAM_FOCUS tf ON tf.PCM_STD_TEAM_FOCUS_ID = t.PCM_STD_TEAM_FOCUS_ID " +
				" 			LEFT OUTER JOIN PCMM.PCM_STD_TEAM_FOCUS tf2 ON tf2.PCM_STD_TEAM_FOCUS_ID = t.PCM_STD_TEAM_FOCUS2_ID " +
				" 			LEFT OUTER JOIN PCMM.TEAM_STATUS_HISTORY tsh ON tsh.TEAM_ID = t.TEAM_ID " +
				" 			LEFT OUTER JOIN PCMM.PCM_STD_STATUS pss ON pss.PCM_STD_STATUS_ID = tsh.PCM_STD_STATUS_ID " +
				" 			LEFT OUTER JOIN SDSADM.STD_Institution_IndxView sii ON sii.id = t.VA_INSTITUTION_ID " +
				"		WHERE t.VA_INSTITUTION_ID IN (?1) " +
				" 			AND (tsh.EFFECTIVE_DATE = ( " +
				"				SELECT MAX(tsh2.EFFECTIVE_DATE)   " +
				" 				FROM PCMM.TEAM_STATUS_HISTORY tsh2   " +
				" 				WHERE tsh2.TEAM_ID = t.TEAM_ID " +
				"					AND tsh2.EFFECTIVE_DATE <= GETUTCDATE() " +
				"				) OR NOT EXISTS ( " +
				"					SELECT tsh2.TEAM_ID  " +
				"					FROM PCMM.TEAM_STATUS_HISTORY tsh2  " +
				"					WHERE tsh2.TEAM_ID = t.TEAM_ID " +
				"				) " +
				"			)";
				// The status condition goes inside q1 as positional parameter 2, which is bound
				// only when this clause is added, so this check and the one before binding must
				// stay in step.
				if (applyStatusFilter) { query = query + "			AND (tsh.PCM_STD_STATUS_ID = (?2)) ";}
				// In the final SELECT, + with a null operand yields null, so focus falls back to
				// the first focus alone when focus2 is missing. patientsAllowed takes
				// adjustedCapacity only when it is set and the override flag is 'Y': modeled 1200
				// and adjusted 1000 with 'Y' gives 1000, with 'N' gives 1200. Missing counts
				// become 0, and the flags come back as the strings 'true' or 'false'.
				query = query +
			"	) q1 LEFT OUTER JOIN ( " +
			" 		SELECT pa1.TEAM_ID as paaTeamId, " +
			" 			COUNT(pa1.TEAM_PATIENT_ASSIGN_ID) AS patientsAssignedActive " +
			" 			FROM PCMM.TEAM_PATIENT_ASSIGN pa1 CROSS JOIN PCMM.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS pa2 " +
			" 			WHERE pa1.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID = pa2.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID " +
			" 				AND (pa1.START_DATE IS NULL OR pa1.START_DATE <= GETUTCDATE()) " +
			" 				AND (pa1.END_DATE IS NULL OR pa1.END_DATE > GETUTCDATE()) " +
			" 				AND pa2.CODE = 'A' " +
			" 			GROUP BY pa1.TEAM_ID " +
			"	) q2 ON q1.teamId = q2.paaTeamId LEFT OUTER JOIN ( " +
			" 		SELECT pa1.TEAM_ID AS papTeamId, " +
			" 			COUNT(pa1.TEAM_PATIENT_ASSIGN_ID) AS patientsAssignedPending " +
			" 			FROM PCMM.TEAM_PATIENT_ASSIGN pa1 CROSS JOIN PCMM.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS pa2 " +
			" 			WHERE pa1.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID = pa2.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID " +
			" 				AND (pa1.START_DATE IS NULL OR pa1.START_DATE <= GETUTCDATE()) " +
			" 				AND (pa1.END_DATE IS NULL OR pa1.END_DATE > GETUTCDATE()) " +
			" 				AND pa2.CODE = 'P' " +
			" 			GROUP BY pa1.TEAM_ID " +
			"	) q3 ON q1.teamId = q3.papTeamId LEFT OUTER JOIN ( " +
			"		SELECT pocTeamId, " +
			"			pocLastName, " +
			"			pocFirstName, " +
			"			pocMiddleName, " +
			"			pocEmail " +
			"		FROM ( " +
			"			SELECT tm.TEAM_ID AS pocTeamId, " +
			"				tm.TEAM_POSITION_ID AS teamPositionID, " +
			"				s.LAST_NAME AS pocLastName, " +
			" 				s.FIRST_NAME AS pocFirstName, " +
			" 				s.MIDDLE_NAME AS pocMiddleName, " +
			" 				s.EMAIL_ADDRESS AS pocEmail " +
			"			FROM PCMM.TEAM_POSITION tp " +
			"				LEFT OUTER JOIN PCMM.TEAM_POSITION_HISTORY tph ON tp.TEAM_POSITION_ID = tph.TEAM_POSITION_ID " +
			" 				LEFT OUTER JOIN PCMM.TEAM_MEMBERSHIP tm ON tm.TEAM_POSITION_ID = tp.TEAM_POSITION_ID " +
			" 				LEFT OUTER JOIN PCMM.STAFF s ON tm.STAFF_ID = s.STAFF_ID " +
			" 			WHERE tph.PCM_STD_STATUS_ID = 1 " +
			"				AND tp.PRIMARY_TEAM_CONTACT_IND = 'Y' " +
			"				AND ((tm.START_DATE <= GETUTCDATE()) OR (tm.START_DATE IS NULL)) " +
			" 				AND ((tm.END_DATE > GETUTCDATE()) OR (tm.END_DATE IS NULL)) " +
			"				AND tph.EFFECTIVE_DATE = ( " +
			"					SELECT MAX(tph2.EFFECTIVE_DATE)    " +
			"					FROM PCMM.TEAM_POSITION_HISTORY tph2    " +
			"					WHERE tph2.TEAM_POSITION_ID = tp.TEAM_POSITION_ID " +
			"						AND tph2.EFFECTIVE_DATE <= GETUTCDATE() " +
			"				) " +
			"		) q4 " +
			"	) q5 ON q5.pocTeamId = q1.teamId LEFT OUTER JOIN ( " +
			"		SELECT pcpTeamId, " +
			"			pcpLastName, " +
			"			pcpFirstName, " +
			"			pcpMiddleName, " +
			"			pcpEmail, " +
			"			teamPositionAllowOverride, " +
			"			patientAllowedCapacity " +
			"		FROM ( " +
			"			SELECT p.TEAM_ID AS pcpTeamId, " +
			"				s.FIRST_NAME AS pcpFirstName, " +
			"				s.MIDDLE_NAME AS pcpMiddleName, " +
			"				s.LAST_NAME AS pcpLastName, " +
			"				s.EMAIL_ADDRESS AS pcpEmail, " +
			"				p.ALLOW_OVERRIDE_IND AS teamPositionAllowOverride, " +
			"				p.PATIENT_ALLOWED_CAPACITY AS patientAllowedCapacity " +
			"			FROM PCMM.TEAM_POSITION p  " +
			" 				LEFT OUTER JOIN PCMM.PCM_STD_TEAM_ROLE tr ON p.PCM_STD_TEAM_ROLE_ID = tr.PCM_STD_TEAM_ROLE_ID  " +
			" 				LEFT OUTER JOIN PCMM.TEAM t ON p.TEAM_ID = t.TEAM_ID  " +
			" 				LEFT OUTER JOIN PCMM.PCM_STD_TEAM_CARE_TYPE ct ON t.PCM_STD_TEAM_CARE_TYPE_ID = ct.PCM_STD_TEAM_CARE_TYPE_ID  " +
			" 				LEFT OUTER JOIN PCMM.TEAM_POSITION_HISTORY tph ON p.TEAM_POSITION_ID = tph.TEAM_POSITION_ID  " +
			" 				LEFT OUTER JOIN PCMM.TEAM_MEMBERSHIP tm ON p.TEAM_POSITION_ID = tm.TEAM_POSITION_ID " +
			"				LEFT OUTER JOIN PCMM.STAFF s ON tm.STAFF_ID = s.STAFF_ID  " +
			" 			WHERE tph.PCM_STD_STATUS_ID = 1 " +
			"				AND tr.PRIMARY_CARE_POSITION_IND = 'Y' " +
			" 				AND ct.CODE = 7 " +
			" 				AND ((tm.START_DATE <= GETUTCDATE()) OR (tm.START_DATE IS NULL)) " +
			" 				AND ((tm.END_DATE > GETUTCDATE()) OR (tm.END_DATE IS NULL)) " +
			"				AND tph.EFFECTIVE_DATE = ( " +
			"					SELECT MAX(tph2.EFFECTIVE_DATE)    " +
			"					FROM PCMM.TEAM_POSITION_HISTORY tph2    " +
			"					WHERE tph2.TEAM_POSITION_ID = p.TEAM_POSITION_ID " +
			"						AND tph2.EFFECTIVE_DATE <= GETUTCDATE() " +
			"				) " +
			"			) q6 " +
			"	) q7 ON q7.pcpTeamId = q1.teamId " +
			") " +
			"SELECT " +
			" 	focus = ISNULL((focus + ' / ' + focus2), focus), " +
			"	adminPocName = (pocLastName + ', ' + pocFirstName + ISNULL(' ' + pocMiddleName, '')), " +
			"	patientsAssignedActive = ISNULL(patientsAssignedActive, 0), " +
			"	station = stationNumber, " +
			"	pcpStaffEmail = pcpEmail, " +
			"	patientsAllowed = IIF(((adjustedCapacity IS NOT NULL) AND (teamAllowOverride = 'Y')), adjustedCapacity, modeledCapacity), " +
			"	patientsAssignedPending = ISNULL(patientsAssignedPending, 0), " +
			"	currentlyActive = IIF(teamActive = 1, 'true', 'false'), " +
			"	adminPocEmail = pocEmail, " +
			"	teamId, " +
			"	name = teamName, " +
			"	closed = IIF(teamClosed = 'N', 'false', 'true'), " +
			"	careType, " +
			"	pcpStaffName = (pcpLastName + ', ' + pcpFirstName + ISNULL(' ' + pcpMiddleName, '')) " +
			"FROM addRowNum " +
			"WHERE rowNum = 1 " +
			"ORDER BY teamName ASC ";

		Query q = em.createNativeQuery(query);
		// The list is bound to ?1 and expanded into the IN list by the JPA provider.
		q.setParameter(1, stationIds);
		if (applyStatusFilter) {
			// For example, "Active" binds 1 and "Inactive" binds 2, because any value other than
			// "Active" maps to 2.
			q.setParameter(2, statusFilter.equals("Active") ? 1 : 2);
		}
		return q.getResultList();
	}

	/**
	 * Returns the first Team whose ien equals the argument, or null when none matches. The same
	 * row cap as findByCriteria applies before the first element is taken.
	 */
	@Override
	public Team findByIEN(String ien, QueryCustomization... customization) {
		StringBuilder sb = new StringBuilder("from ").append(getPersistentClassName()).append(" t");
		QueryCustomization cust = ArrayUtils.isEmpty(customization) ? new QueryCustomization() : customization[0];
		cust.appendRemainingJoins(sb, "t");

		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		if (ien != null) {
			whereClauseItems.add("t.ien = :ien");
			params.put("ien", ien);
		}

		Query q = constructQuery(em, sb, whereClauseItems, params, null, cust);

		int maxResults = this.maxResults;
		if (cust.getRowLimitation() != null) {
			maxResults = cust.getRowLimitation();
		}

		List<Team> teams = q.setMaxResults(maxResults).getResultList();
		return teams.isEmpty() ? null : teams.get(0);
	}

	/**
	 * Collects every team with validationNeeded set, in the customization's order, or by
	 * recordModifiedDate when none is given.
	 */
	@Override
	public List<Team> findTeamsNeedingValidation(QueryCustomization... customization)
	{
		StringBuilder sb = new StringBuilder("from ").append(getPersistentClassName()).append(" t");
		QueryCustomization c = ArrayUtils.isNotEmpty(customization) ? customization[0] : new QueryCustomization();
		c.appendRemainingJoins(sb, "t");
		Map<String, Object> params = new HashMap<>();

		// The default order is written into the caller's own customization object, so a caller
		// that passed one will see orderBy set after the call.
		if (c.getOrderBy() == null) {
			c.setOrderBy("t.recordModifiedDate");
		}

		List<Team> results = new ArrayList<>();

		if (prioritizeMentalHealth) {

			// First pass takes code '4', second pass every other code. Each block keeps the chosen
			// order, but the combined list is not re-sorted.
			Query q = constructQuery(em, sb, Arrays.asList("t.validationNeeded = true", "t.careType.code='4'"), params, null, c);
			List<Team> results1 = q.getResultList();
			results.addAll(results1);

			// The builder and joins are rebuilt so the second query starts from a fresh from
			// clause instead of the text built for the first.
			sb = new StringBuilder("from ").append(getPersistentClassName()).append(" t");
			c.appendRemainingJoins(sb, "t");
			q = constructQuery(em, sb, Arrays.asList("t.validationNeeded = true", "t.careType.code<>'4'"), params, null, c);
			results1 = q.getResultList();
			results.addAll(results1);

		} else {

			Query q = constructQuery(em, sb, Arrays.asList("t.validationNeeded = true"), params, null, c);
			List<Team> results1 = q.getResultList();
			results.addAll(results1);

		}

		return results;
	}

	/**
	 * Sets only the chosen fields and leaves version alone, returning the number of rows changed.
	 * It returns 0 when the id does not exist, or, if requiredTeamVersion is given, when the
	 * stored version differs, so a caller can tell that the team changed since it was read.
	 */
	@Override
	public int updateFieldsWithoutVersionIncrement(long teamId, Integer requiredTeamVersion, Boolean validationNeeded, Boolean syncNeededAfterValidation,
												   boolean updateLastValidationError, BinaryObject lastValidationError, String lastValidationErrorStr,
												   ZonedDateTime lastVistaSyncDate, String ien)
	{
		// At least one field must be chosen, otherwise the set clause would be empty and the
		// statement invalid.
		if (validationNeeded == null && syncNeededAfterValidation == null && !updateLastValidationError && lastVistaSyncDate == null && ien == null) {
			throw new IllegalArgumentException("No updates specified");
		}

		List<String> updateItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		if (validationNeeded != null) {
			updateItems.add("validationNeeded = :validationNeeded");
			params.put("validationNeeded", validationNeeded);
		}
		if (syncNeededAfterValidation != null) {
			updateItems.add("syncNeededAfterValidation = :syncNeededAfterValidation");
			params.put("syncNeededAfterValidation", syncNeededAfterValidation);
		}
		// This flag is independent of nullness, so passing true with null values clears both error
		// fields. The other fields can only be set to non-null values.
		if (updateLastValidationError) {
			updateItems.add("lastValidationErrorObj = :lastValidationErrorObj");
			params.put("lastValidationErrorObj", lastValidationError);
			updateItems.add("lastValidationErrorStr = :lastValidationErrorStr");
			params.put("lastValidationErrorStr", lastValidationErrorStr);
		}
		if (lastVistaSyncDate != null) {
			updateItems.add("lastVistaSyncDate = :lastVistaSyncDate");
			params.put("lastVistaSyncDate", lastVistaSyncDate);
		}
		if (ien != null) {
			updateItems.add("ien = :ien");
			params.put("ien", ien);
		}

		// Produces text like "update Team set a = :a, b = :b where id = :teamId", with no alias,
		// so the property names stay unqualified.
		StringBuilder sb = new StringBuilder();
		sb.append("update ").append(getPersistentClassName()).append(" set ");
		sb.append(StringUtils.join(updateItems, ", "));
		sb.append(" where id = :teamId");
		if (requiredTeamVersion != null) {
			sb.append(" and version = :version");
		}

		Query q = em.createQuery(sb.toString());

		// The id is converted to a string, checked by ESAPIValidator, and parsed back to a Long
		// before binding.
		q.setParameter("teamId", Long.valueOf(ESAPIValidator.validateLongInput(Long.toString(teamId), ESAPIValidationType.ACCESS_CONTROL_DB)));
		if (requiredTeamVersion != null) {
			q.setParameter("version", requiredTeamVersion);
		}

		// The map keys match the placeholders added above one-to-one, so every named parameter in
		// the set clause gets bound.
		for (Map.Entry<String, Object> param : params.entrySet())
		{
			q.setParameter(param.getKey(), param.getValue());
		}

		// A bulk update skips the persistence context, so Team instances already loaded in em keep
		// their old field values.
		int changes = q.executeUpdate();
		flushIfDebug();
		return changes;
	}

	/**
	 * Looks for one other team in the same sta3n whose care type code equals
	 * INTEGRATED_CARE_MANAGEMENT's, like this team's, and that has an ACTIVE status interval
	 * overlapping one of this team's ACTIVE intervals. Returns null if none exists.
	 */
	@Override
	public Team findAnotherTeamWithOefCareTypeWithOverlappingTimeIntervals(long teamId, ZonedDateTime afterDate, String sta3n)
	{
		String queryStr2 = null;

		// The inherited noFunctionCalls flag picks between two forms of one overlap test. This
		// form spells out null checks, while the other fills null bounds with far-past and
		// far-future literals via COALESCE. Both treat a null bound as open and intervals as
		// half-open: p1 over days 10 to 20 and p2 starting on day 20 do not overlap, but p2
		// starting on day 15 does.
		if (noFunctionCalls) {
			queryStr2 = "select p2.team from " + TeamStatusTimelineInterval.class.getName() + " p1, " + TeamStatusTimelineInterval.class.getName() + " p2 " +
				" where "+
				"      p1.team.id = :teamId "+
				"  and p2.team.id <>  p1.team.id "+
				"  and p1.team.careType.code = :oefOifCode "+
				"	 and p2.team.careType.code = :oefOifCode "+
				//if teams are in different sta3n, ignore them
				"  and p1.team.sta3n = p2.team.sta3n "+
				"  and p1.status.code = :activeStatus "+
				"  and p2.status.code = :activeStatus "+
				"  and not ( "+
				"((p1.startDate IS NOT NULL) AND (p2.endDate IS NOT NULL) AND (p1.startDate >= p2.endDate)) " +
				" OR ((p1.endDate IS NOT NULL) AND (p2.startDate IS NOT NULL) AND (p1.endDate <= p2.startDate)) " +
				")";
		}
		else {
			queryStr2 = "select p2.team from " + TeamStatusTimelineInterval.class.getName() + " p1, " + TeamStatusTimelineInterval.class.getName() + " p2 " +
				" where "+
				"      p1.team.id = :teamId "+
				"  and p2.team.id <>  p1.team.id "+
				"  and p1.team.careType.code = :oefOifCode "+
				"	 and p2.team.careType.code = :oefOifCode "+
				//if teams are in different sta3n, ignore them
				"  and p1.team.sta3n = p2.team.sta3n "+
				"  and p1.status.code = :activeStatus "+
				"  and p2.status.code = :activeStatus "+
				"  and not ( "+
				"COALESCE(p1.startDate, '1900-01-01') >= COALESCE(p2.endDate, '2199-01-01') "+
				" OR COALESCE(p1.endDate, '2199-01-01') <= COALESCE(p2.startDate, '1900-01-01') " +
				")";
		}

		// Both intervals must still be open after afterDate, so intervals that ended on or before
		// it are ignored.
		if (afterDate != null) {
			queryStr2 += " and (p1.endDate is null or p1.endDate > :afterDate)";
			queryStr2 += " and (p2.endDate is null or p2.endDate > :afterDate)";
		}

		// A null or empty sta3n adds no station restriction.
		if (!StringUtils.isEmpty(sta3n)) {
			queryStr2 += " and (p1.team.sta3n = :sta3n)";
			queryStr2 += " and (p2.team.sta3n = :sta3n)";
		}

		Query q =
			query(queryStr2)
				.setParameter("teamId", teamId)
				.setParameter("activeStatus", PCMMStatus.PCMMStatusType.ACTIVE.getCode())
				.setParameter("oefOifCode", CareType.CareTypeValue.INTEGRATED_CARE_MANAGEMENT.getCode());

		if (afterDate != null) {
			q.setParameter("afterDate", afterDate);
		}

		if (!StringUtils.isEmpty(sta3n)) {
			q.setParameter("sta3n", sta3n);
		}

		// Only one row is fetched, and with no order by, which overlapping team comes back is up
		// to the database.
		List<Team> results = q.setMaxResults(1).getResultList();

		if (results.isEmpty()) {
			return null;
		}

		return results.get(0);
	}

	/**
	 * Mark that the team needs to be validated, and if updateVistaAfterValidation set, also mark that team info needs to be sent to VISTA after validation.
	 *
	 * @param teamId
	 * @param updateVistaAfterValidation
	 * @param vistaAuthToken
	 * @return count of changes
	 */
	@Override
	public int flagForValidationAndVistaUpdate(long teamId, boolean updateVistaAfterValidation, Serializable vistaAuthToken)
	{
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		// The flush writes pending changes to managed entities before the bulk update, which goes
		// straight to the database.
		em.flush();

		StringBuilder sb = new StringBuilder();
		sb.append("update ").append(getPersistentClassName()).append(" t set");
		sb.append(" validationNeeded = true");
		if (updateVistaAfterValidation) {
			sb.append(", syncNeededAfterValidation = true");
		}
		sb.append(", lastValidationErrorObj = null");
		sb.append(", lastValidationErrorStr = null");
		// Unlike updateFieldsWithoutVersionIncrement, this bumps version, so a later call to that
		// method that passes the old version as requiredTeamVersion matches no row.
		sb.append(", version = version + 1");

		whereClauseItems.add("t.id = :teamId");
		params.put("teamId", teamId);

		Query q = constructQuery(em, sb, whereClauseItems, params, null);

		int changes =  q.executeUpdate();
		flushIfDebug();

		return changes;
	}

	/**
	 * Clears ien on every team in the given institution that holds it, returning the count. Both
	 * inputs pass through ESAPIValidator before binding.
	 */
	@Override
	public int nullifyIen(Long institutionId, String ien)
	{
		Query q =
			em.createQuery("update " + getPersistentClassName() + " set ien = null where id in (select p.id from " + getPersistentClassName() + " p where p.ien = :ien and p.institution.id = :institutionId)")
				.setParameter("institutionId", Long.valueOf(ESAPIValidator.validateLongInput(institutionId.toString(), ESAPIValidationType.ACCESS_CONTROL_DB)))
				.setParameter("ien", ESAPIValidator.validateStringInput(ien, ESAPIValidationType.ACCESS_CONTROL_DB));

		int changes =  q.executeUpdate();
		flushIfDebug();
		return changes;
	}

	@Override
	public String getPersistentClassName()
	{
		return Team.class.getName();
	}

	/**
	 * Returns true when at least one row exists for the team in TEAM_SYNCHRONIZATION_LOCK. The
	 * teamId must be non-null; the assert below only runs when assertions are enabled.
	 */
	@Override
	public boolean isVistaSynchronizationLocked(Long teamId)
	{
		assert teamId != null;

		Query q = em.createNativeQuery("select * from PCMM.TEAM_SYNCHRONIZATION_LOCK where TEAM_ID=:teamId");
		q.setParameter("teamId", Long.valueOf(ESAPIValidator.validateLongInput(teamId.toString(), ESAPIValidationType.ACCESS_CONTROL_DB)));

		@SuppressWarnings("unchecked")
		List results = q.getResultList();

		return !results.isEmpty();
	}

}
