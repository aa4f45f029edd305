/*
 * Reads, counts and bulk-changes patient-to-team assignment records through JPQL built at run
 * time, plus one native SQL update and one named query. Many finders collect where-clause
 * fragments and a parameter map, then pass them with the select text and an optional
 * QueryCustomization to the inherited constructQuery. When customizations are given, only the
 * first is used: required joins are registered on it before its remaining joins are appended.
 * Several checks self-join the assignment entity as p1 and p2 to find pairs for the same patient
 * whose date ranges overlap, and a null start or end counts as open-ended. Position and preceptor
 * lookups go through the two injected DAOs, and the batched provider matching reports progress
 * through the nested BatchCallback.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.views.TeamStatusTimelineInterval;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientProviderAndAssignment;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssociationFieldType;
import gov.va.med.pcmm.util.LookupUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.util.TimelineUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring repository for PatientAssignmentDAO. It relies on em, noFunctionCalls, constructQuery,
 * query and flushIfDebug, which come from its superclass chain and are not declared here.
 */
@Repository
public class PatientAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<PatientAssignment> implements
	PatientAssignmentDAO {

    /**
     * Used only by countAssignmentsForPositionAsOfDate, to load the position whose team and care
     * type decide how patients are counted.
     */
    @Autowired
    private PositionDAO positionDAO;

    /**
     * Used only by isPcpAp, to find the preceptor relationships of a position that are active now.
     */
    @Autowired
    private PreceptorAssignmentDAO preceptorAssignmentDAO;

    /**
     * Runs the shared assignment query with count(*) as the select list, so the same filters as
     * the finders apply. Unlike the finders, this method can also filter by a preceptor or
     * preceptee position id.
     */
    @Override
    public int countAssignmentsForCriteria(DateCriteria dateCriteria, Long preceptorOrPrecepteePositionId, Long teamId,
	    String stationNumberStartsWith, Long patientId, String patientNameContains,
	    LookupCriteria<CareTypeValue> teamCareTypeCriteria, String genderCode, String ien,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId) {
	Query q = buildAssignmentQuery("count(*)", dateCriteria, preceptorOrPrecepteePositionId, teamId,
		stationNumberStartsWith, patientId, patientNameContains, teamCareTypeCriteria, genderCode, ien,
		statusTypes, associatedMultiPCPId);
	// JPQL count(*) yields a Long, and intValue narrows it to int, so a count above
	// Integer.MAX_VALUE would wrap.
	Long count = (Long) q.getSingleResult();
	return count.intValue();
    }

    /**
     * Returns a two-decimal ratio over one team's assignments that match the date criteria: sum(1)
     * divided by count(*) plus a tiny constant, which keeps the divisor above zero. For 5 rows
     * this is 5 / 5.0000000000001, rounded HALF_UP to 1.00. With no rows, SQL sum over an empty
     * set is null, so the quotient is null and the method also returns 1.00. dateCriteria must be
     * non-null, because append is called on it directly.
     */
    @Override
    public BigDecimal sumIntensityForCriteria(DateCriteria dateCriteria, long teamId) {
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<>();

	StringBuilder sb = new StringBuilder();
	sb.append("select sum(1) / (count(*) + 0.0000000000001)");
	// This is an inner join, so assignments without a patient are left out even though alias p is
	// not used in any filter.
	sb.append(" from ").append(PatientAssignment.class.getName()).append(" pt join pt.patient p");

	dateCriteria.append(whereClauseItems, params, "pt.startDate", "pt.endDate", noFunctionCalls);
	whereClauseItems.add("pt.team.id = :teamId");
	params.put("teamId", teamId);

	Query q = constructQuery(em, sb, whereClauseItems, params, null);
	Number intensity = (Number) q.getSingleResult();
	return intensity == null ? BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP) : new BigDecimal(
		intensity.doubleValue()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Runs the shared assignment query selecting whole entities, without a position filter. The
     * LinkedHashSet drops repeated rows, such as those a one-to-many join from the customization
     * can produce, and keeps the query's order. The de-duplication relies on PatientAssignment
     * equality.
     */
    @Override
    public List<PatientAssignment> findAssignmentsForCriteria(DateCriteria dateCriteria, Long teamId,
	    String stationNumberStartsWith, Long patientId, String patientNameContains,
	    LookupCriteria<CareTypeValue> teamCareTypeCriteria, String patientGenderCode, String ien,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId,
	    QueryCustomization... customization) {
	Query q = buildAssignmentQuery("pt", dateCriteria, null, teamId, stationNumberStartsWith, patientId,
		patientNameContains, teamCareTypeCriteria, patientGenderCode, ien, statusTypes, associatedMultiPCPId,
		customization);
	List<PatientAssignment> queryResults = q.getResultList();
	Set<PatientAssignment> finalResults = new LinkedHashSet<>(queryResults);
	return new ArrayList<>(finalResults);
    }

    /**
     * Builds the same query as findAssignmentsForCriteria and returns true when at least one row
     * comes back. The full result list is loaded just to make that test.
     */
    @Override
    public boolean existAsignmentsForCriteria(DateCriteria dateCriteria, Long teamId, String stationNumberStartsWith,
	    Long patientId, String patientNameContains, LookupCriteria<CareTypeValue> teamCareTypeCriteria,
	    String patientGenderCode, String ien, LookupCriteria<PatientAssignmentStatusType> statusTypes,
	    Long associatedMultiPCPId, QueryCustomization... customization) {
	Query q = buildAssignmentQuery("pt", dateCriteria, null, teamId, stationNumberStartsWith, patientId,
		patientNameContains, teamCareTypeCriteria, patientGenderCode, ien, statusTypes, associatedMultiPCPId,
		customization);
	List<PatientAssignment> queryResults = q.getResultList();
	return !queryResults.isEmpty();
    }

    /**
     * Assembles the JPQL behind the count, find and exists methods. Each non-null argument adds
     * one filter, and null or blank ones add nothing, so passing all nulls selects every
     * assignment. The select text is written verbatim, for example "count(*)" or "pt". Joins must
     * be registered on the customization before appendRemainingJoins writes the rest, which is why
     * they come first.
     */
    public Query buildAssignmentQuery(String select, DateCriteria dateCriteria, Long preceptorOrPrecepteePositionId,
	    Long teamId, String stationNumberStartsWith, Long patientId, String patientNameContains,
	    LookupCriteria<CareTypeValue> teamCareType, String genderCode, String ien,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId,
	    QueryCustomization... customization) {
	QueryCustomization c = new QueryCustomization();
	if (ArrayUtils.isNotEmpty(customization)) {
	    c = customization[0];
	}
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<>();

	StringBuilder sb = new StringBuilder();
	sb.append("select ").append(select).append(" from ").append(PatientAssignment.class.getName()).append(" pt");
	// Alias p is needed only by the gender and name filters, so the patient join is added only
	// when one of those is set.
	if (genderCode != null || StringUtils.isNotBlank(patientNameContains)) {
	    c.appendRequiredJoin(sb, false, "pt", PatientAssignmentAssociationFieldType.PATIENT, "p");
	}
	// Alias ap is required by the position filter below, so the associated-positions join is
	// registered only when that filter is used.
	if (preceptorOrPrecepteePositionId != null) {
	    c.appendRequiredJoin(sb, true, "pt", PatientAssignmentAssociationFieldType.ASSOCIATED_POSITIONS, "ap");
	}
	c.appendRemainingJoins(sb, "pt");
	// dateCriteria is optional here, unlike in sumIntensityForCriteria.
	if (dateCriteria != null) {
	    dateCriteria.append(whereClauseItems, params, "pt.startDate", "pt.endDate", noFunctionCalls);
	}
	if (preceptorOrPrecepteePositionId != null) {
	    whereClauseItems.add("ap.position.id = :positionId");
	    params.put("positionId", preceptorOrPrecepteePositionId);
	    // These clauses use :ensureActiveAsOfDate but do not put it into params, so they depend on
	    // dateCriteria.append having bound that name. The position link itself must also be active
	    // on that date: it starts on or before it, and its end is null or later.
	    if (dateCriteria != null && dateCriteria.getEnsureActiveAsOfDate() != null) {
		whereClauseItems.add("ap.startDate <= :ensureActiveAsOfDate");
		whereClauseItems.add("(ap.endDate is null or ap.endDate > :ensureActiveAsOfDate)");
	    }
	}
	if (teamId != null) {
	    whereClauseItems.add("pt.team.id = :teamId");
	    params.put("teamId", teamId);
	}
	// Matches only assignments linked to the given multi-PCP record; assignments with no link are
	// excluded.
	if (associatedMultiPCPId != null) {
	    whereClauseItems.add("pt.multiPCP is not null AND pt.multiPCP.id = :associatedMultiPCPId");
	    params.put("associatedMultiPCPId", associatedMultiPCPId);
	}
	// Prefix match: "528" is bound as "528%", so it also matches station numbers such as "528A6".
	if (stationNumberStartsWith != null) {
	    whereClauseItems.add("pt.team.institution.stationNumber like :stationNumberStartsWith");
	    params.put("stationNumberStartsWith", stationNumberStartsWith + "%");
	}
	if (genderCode != null) {
	    whereClauseItems.add("p.gender.code = :genderCode");
	    params.put("genderCode", genderCode);
	}
	if (patientId != null) {
	    whereClauseItems.add("pt.patient.id = :patientId");
	    params.put("patientId", patientId);
	}
	// Matches against "Last, First Middle" built from the patient's name. ISNULL turns a missing
	// part into an empty string, so one null name part does not make the whole CONCAT null. The
	// search text is lowercased and wrapped in %, so "smi" is bound as "%smi%".
	if (StringUtils.isNotBlank(patientNameContains)) {
	    whereClauseItems
		    .add("CONCAT(ISNULL(p.lastName,''), ', ', ISNULL(p.firstName,''),' ', ISNULL(p.middleName,'')) like :patientNameContains");
	    params.put("patientNameContains", "%" + patientNameContains.toLowerCase() + "%");
	}
	// The LookupCriteria writes its own clause and parameters against the given code path.
	if (teamCareType != null) {
	    teamCareType.append(whereClauseItems, params, "pt.team.careType.code");
	}
	if (ien != null) {
	    whereClauseItems.add("pt.ien = :ien");
	    params.put("ien", ien);
	}
	// Same mechanism as the care-type filter, applied to the assignment status code.
	if (statusTypes != null) {
	    statusTypes.append(whereClauseItems, params, "pt.assignmentStatus.code");
	}
	return constructQuery(em, sb, whereClauseItems, params, null, c);
    }

    /**
     * Pairs each assignment on the team with the patient's VistaPatient record at the station. The
     * station number is cut to its three-digit form before it is compared with sta3n. Results go
     * into a HashMap keyed by assignment, so if one assignment matches several VistaPatient rows,
     * the last row read wins.
     */
    @Override
    // Keys are patient assignments and values are the matching VistaPatient instances at the station
    public Map<PatientAssignment, VistaPatient> findForVistaUpdate(long teamId, String stationNumber,
	    QueryCustomization... customization) {
	QueryCustomization c = ArrayUtils.isNotEmpty(customization) ? customization[0] : new QueryCustomization();
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<>();

	StringBuilder sb = new StringBuilder();
	sb.append("select pt, vp from ").append(PatientAssignment.class.getName()).append(" pt");
	// The patient join must come first, because the VistaPatient join is reached through alias p.
	c.appendRequiredJoin(sb, true, "pt", PatientAssignmentAssociationFieldType.PATIENT, "p");
	c.appendRequiredJoin(sb, false, "p", PatientAssociationFieldType.VISTA_PATIENTS, "vp");
	c.appendRemainingJoins(sb, "pt");

	whereClauseItems.add("vp.sta3n = :stationNumber");
	params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));
	whereClauseItems.add("pt.team.id = :teamId");
	params.put("teamId", teamId);

	Query q = constructQuery(em, sb, whereClauseItems, params, null, c);
	List<Object[]> queryResults = q.getResultList();
	Map<PatientAssignment, VistaPatient> results = new HashMap<>();
	for (Object[] result : queryResults) {
	    results.put((PatientAssignment) result[0], (VistaPatient) result[1]);
	}

	return results;
    }

    /**
     * Delegates with forceExplicit set to false, so the position's care type and its preceptor
     * links decide how counting is done.
     */
    @Override
    public int countAssignmentsForPositionAsOfDate(long positionId, ZonedDateTime date,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes, String filter) {
	return countAssignmentsForPositionAsOfDate( positionId, date, statusTypes, filter, false);
    }
    	
    /**
     * Counts assignments active on the given date. In explicit mode, only assignments linked to
     * this position through their associated positions are counted; otherwise every assignment on
     * the position's team is counted. filter is passed as the patient-name substring. For example,
     * a position on a non-primary-care team uses explicit mode, while a primary-care position with
     * no active preceptor link and forceExplicit false gets the team total.
     */
    @Override
    public int countAssignmentsForPositionAsOfDate(long positionId, ZonedDateTime date,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes, String filter, boolean forceExplicit) {
	Position position = positionDAO.findRequiredByPrimaryKey(positionId);
	Team team = position.getTeam();
	CareType careType = team.getCareType();
	int count = 0;
	// Short-circuit evaluation means isPcpAp, which runs a query, is called only for primary-care
	// positions.
	boolean countExplicitPositionAssignments = !careType.isPrimaryCare() || isPcpAp(position)||forceExplicit;
	if (countExplicitPositionAssignments) {
	    // If the careType is other than PC or if the position is associated with a PCP or Ap, patients are
	    // assigned only to staff on the team, and so we will count only the explicit
	    // assignments to the position.
	    count = countAssignmentsForCriteria(DateCriteria.activeAsOfDate(date), positionId, null, null, null,
		    filter, null, null, null, statusTypes, null);
	} else {
	    // If the careType is PC, patients are assigned to team TeamletPos as a group, and counted as an assigned patient of the team
	    // If the position is one of those in a team letPos, report assignments to the entire team
	    long teamId = team.getId();
	    count = countAssignmentsForCriteria(DateCriteria.activeAsOfDate(date), null, teamId, null, null, filter,
		    null, null, null, statusTypes, null);
	}
	return count;
    }

    /**
     * Returns true when a preceptor assignment active now names this position as preceptor or
     * preceptee, and that side has staff filled in. "Now" is taken in the JVM default time zone. A
     * side whose staff is null is skipped. When staff is present, that side's getPosition() must
     * be non-null for the id comparison.
     */
    private boolean isPcpAp(Position position) {
	// The position id is passed as a one-element list, and the date criteria keep only
	// relationships active at the current moment.
	List<PreceptorAssignment> preceptorAssignmentList = preceptorAssignmentDAO.findByCriteria(null, null, null,
		null, null, Arrays.asList(new Long[] { position.getId() }),
		DateCriteria.activeAsOfDate(ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()))));
	for (PreceptorAssignment preceptorAssignment : preceptorAssignmentList) {
	    StaffAssignment preceptor = preceptorAssignment.getPreceptor();
	    if (preceptor != null && preceptor.getStaff() != null && position.getId().equals(preceptor.getPosition().getId())) {
		return true;
	    }
	    StaffAssignment preceptee = preceptorAssignment.getPreceptee();
	    if (preceptee != null && preceptee.getStaff() != null && position.getId().equals(preceptee.getPosition().getId())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Counts assignments per team that are active on ensureActiveAsOfDate: started on or before
     * it, and either not ended or ending after it. Requested teams with no matching rows are
     * filled in with 0, so every requested id has a key. For example, ids [1, 2, 3] with rows (1,
     * 4) and (3, 2) give {1=4, 2=0, 3=2}.
     */
    @Override
    public Map<Long, Integer> findCountsForTeams(List<Long> teamIds, ZonedDateTime ensureActiveAsOfDate,
	    LookupCriteria<PatientAssignmentStatusType> statusTypes) {
	StringBuilder sb = new StringBuilder();
	sb.append("select pt.team.id, count(pt) as total from ").append(PatientAssignment.class.getName())
		.append(" pt");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> paramMap = new HashMap<String, Object>();
	whereClauseItems.add("pt.startDate <= :ensureActiveAsOfDate");
	whereClauseItems.add("(pt.endDate is null or pt.endDate > :ensureActiveAsOfDate)");
	paramMap.put("ensureActiveAsOfDate", ensureActiveAsOfDate);
	whereClauseItems.add("pt.team.id in (:teamIds)");
	paramMap.put("teamIds", teamIds);
	if (statusTypes != null) {
	    statusTypes.append(whereClauseItems, paramMap, "pt.assignmentStatus.code");
	}
	Query q = constructQuery(em, sb, whereClauseItems, paramMap, "pt.team");
	List<Long> missingTeamIds = new ArrayList<Long>(teamIds);
	List<Object[]> queryResults = q.getResultList();
	Map<Long, Integer> counts = new HashMap<>();
	for (Object[] result : queryResults) {
	    Long teamId = (Long) result[0];
	    counts.put(teamId, ((Long) result[1]).intValue());
	    // teamId is a Long, so List.remove(Object) is chosen and the value is removed. Passing a
	    // primitive long would select remove(int) and delete by index instead.
	    missingTeamIds.remove(teamId);
	}
	for (Long missingTeamId : missingTeamIds) {
	    counts.put(missingTeamId, 0);
	}
	return counts;
    }

    /**
     * Finds pairs of non-canceled assignments for the same patient on one team whose date ranges
     * overlap, with a null start or end counting as open. Ranges that only touch do not overlap,
     * because end1 > start2 fails when one range ends exactly where the other starts. For example,
     * [10, 20) and [15, open) overlap, but [10, 20) and [20, open) do not.
     */
    @Override
    public List<PatientAssignment[]> findOverlappingAssignmentsWithinTeam(long teamId, Long patientId,
	    Long patientAssignmentId, ZonedDateTime afterDate, String sta3n) {
	StringBuilder sb = null;
	// When noFunctionCalls is set, null handling is written as IS NULL tests. Otherwise COALESCE
	// replaces a missing start with a far-past sentinel and a missing end with a far-future one.
	// Both branches express the same overlap rule.
	if (noFunctionCalls) {
	    sb = new StringBuilder("select p1, p2 from " + PatientAssignment.class.getName() + " p1, "
	    		                        + PatientAssignment.class.getName() + " p2 "
	    		                        + "where p1.team.id = :teamId and p2.team.id = :teamId and "
	    		                        + "p1.patient = p2.patient and ((p1.startDate IS NULL) OR (p2.endDate IS NULL) "
	    		                        + "OR (p1.startDate < p2.endDate))\tand ((p1.endDate IS NULL) OR (p2.startDate IS NULL) "
	    		                        + "OR (p1.endDate > p2.startDate)) and p1.assignmentStatus.code <> :canceledCode and p2.assignmentStatus.code <> :canceledCode");
	} else {
	    sb = new StringBuilder("select p1, p2 from " + PatientAssignment.class.getName() + " p1, "
	    		                        + PatientAssignment.class.getName() + " p2 "
	    		                        + "where p1.team.id = :teamId and p2.team.id = :teamId and p1.patient = p2.patient "
	    		                        + "and COALESCE(p1.startDate, '1900-01-01') < COALESCE(p2.endDate, '2199-01-01') "
	    		                        + "and COALESCE(p1.endDate, '2199-01-01') > COALESCE(p2.startDate, '1900-01-01') "
	    		                        + "and p1.assignmentStatus.code <> :canceledCode and p2.assignmentStatus.code <> :canceledCode");
	}
	
	// Both assignments must still be running after afterDate, meaning each is open-ended or ends
	// later than it.
	if (afterDate != null) {
	    sb.append(" and (p1.endDate is null or p1.endDate > :afterDate)");
	    sb.append(" and (p2.endDate is null or p2.endDate > :afterDate)");
	}
	// Only p1 is constrained here; p2 has the same patient anyway because of p1.patient =
	// p2.patient.
	if (patientId != null) {
	    sb.append("\tand p1.patient.id = :patientId");
	}
	// With a given assignment id, that assignment is fixed as p1 and compared with every other
	// one. Otherwise p1.id < p2.id reports each overlapping pair once and never pairs an
	// assignment with itself; for example, ids 4 and 9 come back only as (4, 9).
	if (patientAssignmentId != null) {
	    sb.append("\tand p1.id = :patientAssignmentId");
	    sb.append(" and p1.id <> p2.id");
	} else {
	    sb.append(" and p1.id < p2.id");
	}
	// A null or empty sta3n adds no station filter. The parameters bound below use the same
	// conditions as the clauses appended above, so each named parameter is set exactly when it
	// appears in the text; keep the two in step.
	if (!StringUtils.isEmpty(sta3n)) {
	    sb.append(" and p1.sta3n = :sta3n");
	    sb.append(" and p2.sta3n = :sta3n");
	}

	Query query = query(sb.toString()).setParameter("teamId", teamId).setParameter("canceledCode",
		PatientAssignmentStatusType.CANCELED.getCode());
	if (patientId != null) {
	    query.setParameter("patientId", patientId);
	}
	if (patientAssignmentId != null) {
	    query.setParameter("patientAssignmentId", patientAssignmentId);
	}
	if (afterDate != null) {
	    query.setParameter("afterDate", afterDate);
	}
	if (!StringUtils.isEmpty(sta3n)) {
	    query.setParameter("sta3n", sta3n);
	}
	List<PatientAssignment[]> results = new ArrayList<>();
	List<Object[]> queryResults = query.getResultList();
	for (Object[] overlappingPair : queryResults) {
	    PatientAssignment[] arr = new PatientAssignment[] { (PatientAssignment) overlappingPair[0],
		    (PatientAssignment) overlappingPair[1] };
	    results.add(arr);
	}
	return results;
    }

    /**
     * For one primary-care team, finds pairs where the same patient also has an assignment on a
     * different primary-care team with the same sta3n, and both are pending or both are active. A
     * pending assignment paired with an active one is not returned, and the dates are not
     * compared. The MULTI_PCP_STATUS join is required on both sides.
     */
    @Override
    public List<PatientAssignment[]> findCurrentUnapprovedPCAssignmentsInSameStation(long teamId,
	    Long patientAssignmentId, QueryCustomization... customization) {
	QueryCustomization c = new QueryCustomization();
	if (ArrayUtils.isNotEmpty(customization)) {
	    c = customization[0];
	}
	StringBuilder sb = new StringBuilder("select p1, p2 from ");
	sb.append(PatientAssignment.class.getName()).append(" p1,");
	sb.append(PatientAssignment.class.getName()).append(" p2");
	c.appendRequiredJoin(sb, true, "p1", PatientAssignmentAssociationFieldType.MULTI_PCP_STATUS, "p1_mps");
	c.appendRequiredJoin(sb, true, "p2", PatientAssignmentAssociationFieldType.MULTI_PCP_STATUS, "p2_mps");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> paramMap = new HashMap<String, Object>();
	whereClauseItems.add("p1.team <> p2.team");
	whereClauseItems.add("p1.patient = p2.patient");
	whereClauseItems.add("p1.team.id = :teamId");
	paramMap.put("teamId", teamId);
	whereClauseItems.add("p1.team.sta3n = p2.team.sta3n");
	whereClauseItems.add("p1.team.careType.code = :primaryCareCode");
	whereClauseItems.add("p2.team.careType.code = :primaryCareCode");
	paramMap.put("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode());

	StringBuilder pending = new StringBuilder();
	pending.append("(p1.assignmentStatus.code = :pendingStatusCode");
	pending.append(" and p2.assignmentStatus.code = :pendingStatusCode)");
	paramMap.put("pendingStatusCode", PatientAssignmentStatusType.PENDING.getCode());
	StringBuilder active = new StringBuilder();
	active.append("(p1.assignmentStatus.code = :activeStatusCode");
	active.append(" and p2.assignmentStatus.code = :activeStatusCode)");
	paramMap.put("activeStatusCode", PatientAssignmentStatusType.ACTIVE.getCode());
	// Parentheses around both alternatives keep the "or" from spreading into the other where
	// items, which are combined with "and".
	whereClauseItems.add("(" + pending + " or " + active + ")");
	if (patientAssignmentId != null) {
	    whereClauseItems.add("p1.id = :patientAssignmentId");
	    paramMap.put("patientAssignmentId", patientAssignmentId);
	}

	Query q = constructQuery(em, sb, whereClauseItems, paramMap, null, customization);
	List<PatientAssignment[]> finalResults = new ArrayList<PatientAssignment[]>();
	List<Object[]> results = q.getResultList();
	for (Object[] result : results) {
	    finalResults.add(new PatientAssignment[] { (PatientAssignment) result[0], (PatientAssignment) result[1] });
	}
	return finalResults;
    }

    /**
     * Pairs a primary-care assignment on the given team (p1) with an HBPC-team assignment for the
     * same patient in the same sta3n whose dates overlap, with open ends treated as unbounded. p1
     * may be pending, active or inactive, while p2 may only be active or inactive. Optional
     * filters are a single assignment id, an exact sta3n applied to both sides, and afterDate.
     */
    @Override
    public List<PatientAssignment[]> findConcurrentHBPCAssignmentsInSameStationForPCAssignment(long teamId,
	    Long patientAssignmentId, ZonedDateTime afterDate, String sta3n, QueryCustomization... customization) {
	Map<String, Object> paramMap = new HashMap<String, Object>();
	List<String> whereClauseItems = new ArrayList<String>();
	List<PatientAssignment[]> finalResults = new ArrayList<PatientAssignment[]>();
	StringBuilder sb = new StringBuilder("select p1, p2 from ");
	sb.append(PatientAssignment.class.getName()).append(" p1, ");
	sb.append(PatientAssignment.class.getName()).append(" p2");
	if (patientAssignmentId != null) {
	    paramMap.put("patientAssignmentId", patientAssignmentId);
	    whereClauseItems.add("p1.id = :patientAssignmentId");
	}
	whereClauseItems.add("p1.team <> p2.team");
	whereClauseItems.add("p1.patient = p2.patient");
	whereClauseItems.add("p1.team.id = :teamId");
	paramMap.put("teamId", teamId);
	whereClauseItems.add("p1.team.sta3n = p2.team.sta3n");
	whereClauseItems.add("p1.team.careType.code = :primaryCareCode");
	paramMap.put("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode());
	whereClauseItems.add("p2.team.careType.code = :primaryCareHBPCCode");
	paramMap.put("primaryCareHBPCCode", CareTypeValue.PRIMARY_CARE_HBPC.getCode());
	whereClauseItems.add("p1.assignmentStatus.code in (:validPCStatusCodes)");
	paramMap.put("validPCStatusCodes", Arrays.asList(PatientAssignmentStatusType.PENDING.getCode(), PatientAssignmentStatusType.ACTIVE.getCode(), PatientAssignmentStatusType.INACTIVE.getCode()));
	whereClauseItems.add("p2.assignmentStatus.code in (:validHBPCStatusCodes)");
	paramMap.put("validHBPCStatusCodes", Arrays.asList(PatientAssignmentStatusType.ACTIVE.getCode(), PatientAssignmentStatusType.INACTIVE.getCode()));
	 
	if (!StringUtils.isEmpty(sta3n)) {
	    whereClauseItems.add("p1.sta3n = :sta3n");
	    whereClauseItems.add("p2.sta3n = :sta3n");
	    paramMap.put("sta3n", sta3n);
	}
	// Same overlap rule as in findOverlappingAssignmentsWithinTeam: start1 < end2 and end1 >
	// start2, with nulls treated as open.
	if (noFunctionCalls) {
	    whereClauseItems.add("((p1.startDate IS NULL) OR (p2.endDate IS NULL) OR (p1.startDate < p2.endDate))");
	    whereClauseItems.add("((p1.endDate IS NULL) OR (p2.startDate IS NULL) OR (p1.endDate > p2.startDate))");
	} else {
	    whereClauseItems.add("COALESCE(p1.startDate, '1900-01-01') < COALESCE(p2.endDate, '2199-01-01')");
	    whereClauseItems.add("COALESCE(p1.endDate, '2199-01-01') > COALESCE(p2.startDate, '1900-01-01')");
	}
	if (afterDate != null) {
	    whereClauseItems.add("p1.endDate is null or p1.endDate > :afterDate");
	    whereClauseItems.add("p2.endDate is null or p2.endDate > :afterDate");
	    paramMap.put("afterDate", afterDate);
	}
	Query q = constructQuery(em, sb, whereClauseItems, paramMap, null, customization);
	List<Object[]> results = q.getResultList();
	for (Object[] result : results) {
	    PatientAssignment pa0 = (PatientAssignment) result[0];
	    PatientAssignment pa1 = (PatientAssignment) result[1];
	    if (pa0.getTeam().getId().equals(teamId)) {
		// the assignment on the given team comes first in each pair
		finalResults.add(new PatientAssignment[] { pa0, pa1 });
	    } else {
		finalResults.add(new PatientAssignment[] { pa1, pa0 });
	    }
	}
	return finalResults;
    }

    /**
     * Mirror of the previous method. p1 is the HBPC assignment on the given team, and p2 is a
     * pending or active primary-care assignment for the same patient in the same sta3n, with
     * overlapping dates. p1's status is not restricted here. Each returned pair puts the given
     * team's assignment first.
     */
    @Override
    public List<PatientAssignment[]> findConcurrentPCAssignmentsInSameStationForHBPCAssignment(long teamId,
	    Long patientAssignmentId, ZonedDateTime afterDate, String sta3n, QueryCustomization... customization) {
	Map<String, Object> paramMap = new HashMap<String, Object>();
	List<String> whereClauseItems = new ArrayList<String>();
	List<PatientAssignment[]> finalResults = new ArrayList<PatientAssignment[]>();
	
	StringBuilder sb = new StringBuilder("select p1, p2 from ");
	sb.append(PatientAssignment.class.getName()).append(" p1, ");
	sb.append(PatientAssignment.class.getName()).append(" p2");
	if (patientAssignmentId != null) {
	    whereClauseItems.add("p1.id = :patientAssignmentId");
	    paramMap.put("patientAssignmentId", patientAssignmentId);
	}
	whereClauseItems.add("p1.team <> p2.team");
	whereClauseItems.add("p1.patient = p2.patient");
	whereClauseItems.add("p1.team.id = :teamId");
	paramMap.put("teamId", teamId);
	whereClauseItems.add("p1.team.sta3n = p2.team.sta3n");
	whereClauseItems.add("p1.team.careType.code = :primaryCareHBPCCode");
	paramMap.put("primaryCareHBPCCode", CareTypeValue.PRIMARY_CARE_HBPC.getCode());
	whereClauseItems.add("p2.team.careType.code = :primaryCareCode");
	paramMap.put("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode());
	// The parameter is put into the map before its clause is added; the order does not matter,
	// because the list and map are passed together.
	paramMap.put("validPCStatusCodes",
		Arrays.asList(PatientAssignmentStatusType.PENDING.getCode(), PatientAssignmentStatusType.ACTIVE.getCode()));
	whereClauseItems.add("p2.assignmentStatus.code in (:validPCStatusCodes)");
	if (!StringUtils.isEmpty(sta3n)) {
	    whereClauseItems.add("p1.sta3n = :sta3n");
	    whereClauseItems.add("p2.sta3n = :sta3n");
	    paramMap.put("sta3n", sta3n);
	}
	// Compare the date range on this patient assignment
	if (noFunctionCalls) {
	    whereClauseItems.add("((p1.startDate IS NULL) OR (p2.endDate IS NULL) OR (p1.startDate < p2.endDate))");
	    whereClauseItems.add("((p1.endDate IS NULL) OR (p2.startDate IS NULL) OR (p1.endDate > p2.startDate))");
	} else {
	    whereClauseItems.add("COALESCE(p1.startDate, '1900-01-01') < COALESCE(p2.endDate, '2199-01-01')");
	    whereClauseItems.add("COALESCE(p1.endDate, '2199-01-01') > COALESCE(p2.startDate, '1900-01-01')");
	}
	if (afterDate != null) {
	    whereClauseItems.add("p1.endDate is null or p1.endDate > :afterDate");
	    whereClauseItems.add("p2.endDate is null or p2.endDate > :afterDate");
	    paramMap.put("afterDate", afterDate);
	}
	Query q = constructQuery(em, sb, whereClauseItems, paramMap, null, customization);
	List<Object[]> results = q.getResultList();
	for (Object[] result : results) {
	    PatientAssignment pa0 = (PatientAssignment) result[0];
	    PatientAssignment pa1 = (PatientAssignment) result[1];
	    if (pa0.getTeam().getId().equals(teamId)) {
		finalResults.add(new PatientAssignment[] { pa0, pa1 });
	    } else {
		finalResults.add(new PatientAssignment[] { pa1, pa0 });
	    }
	}
	return finalResults;
    }

    /**
     * Returns non-canceled assignments on the team that do not lie inside any single active team
     * status interval. Lying inside means starting on or after the interval start and ending on or
     * before its end. For example, if the team is active from day 10 to day 50, an assignment from
     * day 20 to day 40 is excluded, and one from day 20 to day 60 is returned. An assignment that
     * spans two back-to-back intervals is also returned, because no single interval contains it.
     */
    @Override
    public List<PatientAssignment> findAssignmentsOutsideOfTeamActiveIntervals(long teamId,
	    Long patientAssignmentId, ZonedDateTime afterDate, QueryCustomization... customization) {
	StringBuilder sb = new StringBuilder();
	sb.append("select p from ").append(PatientAssignment.class.getName()).append(" p");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<String, Object>();
	whereClauseItems.add("p.team.id = :teamId");
	params.put("teamId", teamId);
	whereClauseItems.add("p.assignmentStatus.code <> :canceledCode");
	params.put("canceledCode", PatientAssignmentStatusType.CANCELED.getCode());
	if (noFunctionCalls) {
	    whereClauseItems.add("not exists ( " + "\tselect tsti from "
		    + TeamStatusTimelineInterval.class.getName() + " "
		    + "\ttsti " + "\twhere tsti.team.id = :teamId " + "\tand tsti.status.code = :activeCode "
		    + "\tand ((p.startDate IS NULL) OR (tsti.startDate IS NULL) OR (p.startDate >= tsti.startDate))\t"
		    + "\tand ((p.endDate IS NULL) OR (tsti.endDate IS NULL) OR (p.endDate <= tsti.endDate))"
		    + ")");
	} else {
	    whereClauseItems
		    .add("not exists ( " + "select tsti from " + TeamStatusTimelineInterval.class.getName() + " "
			    + "\ttsti where tsti.team.id = :teamId and tsti.status.code = :activeCode "
			    + "and COALESCE(p.startDate, '1900-01-01') >= COALESCE(tsti.startDate, '1900-01-01')\t"
			    + "and COALESCE(p.endDate, '2199-01-01') <= COALESCE(tsti.endDate, '2199-01-01')"
			    + ")");
	}
	// activeCode is used inside the NOT EXISTS subquery, so it must be bound even though no
	// top-level item mentions it.
	params.put("activeCode", PCMMStatusType.ACTIVE.getCode());
	if (afterDate != null) {
	    whereClauseItems.add("(p.endDate is null or p.endDate > :afterDate)");
	    params.put("afterDate", afterDate);
	}
	if (patientAssignmentId != null) {
	    whereClauseItems.add("p.id = :patientAssignmentId");
	    params.put("patientAssignmentId", patientAssignmentId);
	}
	Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
	return q.getResultList();
    }

    /**
     * Looks up one assignment by IEN, comparing the three-digit form of the station number with
     * the team's sta3n. Validate rejects a null argument with a NullPointerException. No matching
     * row yields null; more than one row makes getSingleResult throw NonUniqueResultException.
     */
    @Override
    public PatientAssignment findByIENAndStationNumber(String ien, String stationNumber,
	    QueryCustomization... customization) {
	Validate.notNull(ien, "IEN is required");
	Validate.notNull(stationNumber, "Station Number is required");
	StringBuilder sb = new StringBuilder();
	sb.append("select p from ").append(PatientAssignment.class.getName()).append(" p");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<String, Object>();
	whereClauseItems.add("p.ien = :ien");
	params.put("ien", ien);

	whereClauseItems.add("p.team.sta3n = :stationNumber");
	params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));

	Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
	try {
	    return (PatientAssignment) q.getSingleResult();
	} catch (NoResultException e) {
	    return null;
	}
    }

    /**
     * Returns a patient's assignments, optionally narrowed to a station and to one unassignment
     * reason; without a reason, no status filter is applied. With
     * includeAllMatchingThreeDigitStations, the first three characters are compared with the
     * team's sta3n, so "528A6" matches every team at "528". Otherwise the institution's full
     * station number must be equal. The raw TreeSet orders results by PatientAssignment's natural
     * ordering, and entries that compare equal collapse into one.
     */
    @Override
    public SortedSet<PatientAssignment> findInactivatedAssignments(long patientId, String stationNumber,
	    boolean includeAllMatchingThreeDigitStations, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType requiredStatusReasonType) {
	StringBuilder sb = new StringBuilder();
	sb.append("from ").append(PatientAssignment.class.getName()).append(" p");
	List<String> whereClauseItems = new ArrayList<>();
	Map<String, Object> params = new HashMap<>();

	whereClauseItems.add("p.patient.id = :patientId");
	params.put("patientId", patientId);
	if (stationNumber != null) {
	    if (includeAllMatchingThreeDigitStations) {
		whereClauseItems.add("p.team.sta3n = substring(:stationNumber, 1, 3)");
	    } else {
		whereClauseItems.add("p.team.institution.stationNumber = :stationNumber");
	    }
	    params.put("stationNumber", stationNumber);
	}
	if (requiredStatusReasonType!=null){
	whereClauseItems.add("p.unassignmentReason.code = :requiredUnassignmentCode");
	    params.put("requiredUnassignmentCode", requiredStatusReasonType.getCode());
	}
	Query q = constructQuery(em, sb, whereClauseItems, params, null);
	return new TreeSet(q.getResultList());
    }

    /**
     * Returns assignments whose team is at a station other than the given one, compared by
     * three-digit prefix or full number as in findInactivatedAssignments. A null station adds no
     * filter, so every assignment is returned.
     */
    @Override
    public ArrayList<PatientAssignment> findPatientsWithRemoteAssignments(String stationNumber,
	    boolean includeAllMatchingThreeDigitStations) {
	StringBuilder sb = new StringBuilder();
	sb.append("from ").append(PatientAssignment.class.getName()).append(" p");
	List<String> whereClauseItems = new ArrayList<>();
	Map<String, Object> params = new HashMap<>();
	if (stationNumber != null) {
	    if (includeAllMatchingThreeDigitStations) {
		whereClauseItems.add("p.team.sta3n != substring(:stationNumber, 1, 3)");
	    } else {
		whereClauseItems.add("p.team.institution.stationNumber != :stationNumber");
	    }
	    params.put("stationNumber", stationNumber);
	}
	Query q = constructQuery(em, sb, whereClauseItems, params, null);
	return new ArrayList(q.getResultList());
    }

    /**
     * Native SQL update of one row's ien, returning the number of rows changed (0 when no id
     * matches). addSynchronizedEntityClass tells Hibernate that the statement touches only
     * PatientAssignment's table, so flushing and cache invalidation are limited to that entity.
     * Like any bulk update, it does not refresh PatientAssignment instances already loaded in the
     * persistence context.
     */
    @Override
    public int updateIEN(long patientAssignmentId, String ien) {
	Query q = em
		.createNativeQuery(
			"update PCMM.TEAM_PATIENT_ASSIGN set ien = :ien where team_patient_assign_id = :patientAssignmentId");
	q.unwrap(NativeQuery.class).addSynchronizedEntityClass(PatientAssignment.class);
	q.setParameter("ien", ien);
	q.setParameter("patientAssignmentId", patientAssignmentId);
	int changes = q.executeUpdate();
	flushIfDebug();
	return changes;
    }

    /**
     * Deletes the assignments that match optional team and patient ids, removing their
     * PatientPositionAssignment rows first. Both deletes reuse the same id subquery text and the
     * same parameters. Only the second statement's count, the number of assignments deleted, is
     * returned. With both ids null the subquery has no where clause, so every assignment and every
     * position link is deleted.
     */
    @Override
    public int deleteByCriteria(Long teamId, Long patientId) {
	StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("select id from " + PatientAssignment.class.getName() + " a");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> paramMap = new HashMap<String, Object>();
	if (teamId != null) {
	    whereClauseItems.add("a.team.id = :teamId");
	    paramMap.put("teamId", teamId);
	}
	if (patientId != null) {
	    whereClauseItems.add("a.patient.id = :patientId");
	    paramMap.put("patientId", patientId);
	}
	// The first item gets " where " because the iterator has no previous element yet, and each
	// later item gets " and ". For example, setting both ids yields "select id from ... a where
	// a.team.id = :teamId and a.patient.id = :patientId".
	ListIterator<String> it = whereClauseItems.listIterator();
	while (it.hasNext()) {
	    queryBuilder.append(it.hasPrevious() ? " and " : " where ").append(it.next());
	}
	// Position links are deleted first, so no link is left pointing at an assignment that the
	// second statement removes.
	String[] queries = new String[] {
		"delete from " + PatientPositionAssignment.class.getName()
			+ " ppa where ppa.patientAssignment.id in (" + queryBuilder.toString() + ")",
		"delete from " + PatientAssignment.class.getName() + " pa where pa.id in (" + queryBuilder.toString()
			+ ")", };
	int numResults = 0;
	for (int queryIndex = 0; queryIndex < queries.length; queryIndex++) {
	    Query q = query(queries[queryIndex]);
	    for (Map.Entry<String, Object> paramEntry : paramMap.entrySet()) {
		q.setParameter(paramEntry.getKey(), paramEntry.getValue());
	    }
	    int currResults = q.executeUpdate();
	    flushIfDebug();
	    if (queryIndex == queries.length - 1) {
		numResults = currResults;
	    }
	}
	return numResults;
    }

    /**
     * Returns primary-care assignments at the station that are still active or pending and whose
     * auto-inactivation date is at or before the current moment.
     */
    @Override
    public List<PatientAssignment> findPrimaryCarePatientAssignmentsNeedingInactivation(String stationNumber,
	    QueryCustomization... customization) {
	StringBuilder sb = new StringBuilder("select pa");
	sb.append(" from ").append(PatientAssignment.class.getName()).append(" pa");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<>();
	whereClauseItems.add("pa.autoInactivationDate <= :now");
	params.put("now", ZonedDateTime.now());
	whereClauseItems.add("pa.team.careType.code = :primaryCareCode");
	params.put("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode());
	whereClauseItems.add("pa.team.sta3n = :stationNumber");
	params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));
	whereClauseItems.add("pa.assignmentStatus.code in (:assignmentStatusCodes)");
	params.put("assignmentStatusCodes", LookupUtil.translateTypesToCodes(
		Arrays.asList(PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatusType.PENDING)));
	Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
	return q.getResultList();
    }

    /**
     * Returns active or pending primary-care assignments at the station that have no
     * auto-inactivation date yet and are past an encounter limit. The limit is either no first
     * encounter within maxMonthsAllowedForFirstEncounter months of the start, or no encounter
     * within maxMonthsAllowedBetweenEncounters months of the last one. An assignment with a first
     * encounter date but no last encounter date matches neither branch.
     */
    @Override
    public List<PatientAssignment> findStalePrimaryCarePatientAssignments(String stationNumber,
	    int flagDaysBeforeMaximumReached, int maxMonthsAllowedForFirstEncounter,
	    int maxMonthsAllowedBetweenEncounters, QueryCustomization... customization) {
	StringBuilder sb = new StringBuilder("select pa");
	sb.append(" from ").append(PatientAssignment.class.getName()).append(" pa");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> params = new HashMap<>();
	whereClauseItems.add("pa.autoInactivationDate is null");
	whereClauseItems.add("pa.team.sta3n = :stationNumber");
	params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));
	whereClauseItems.add("pa.team.careType.code = :primaryCareCode");
	params.put("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode());
	whereClauseItems.add("pa.assignmentStatus.code in (:assignmentStatusCodes)");
	params.put("assignmentStatusCodes", LookupUtil.translateTypesToCodes(
		Arrays.asList(PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatusType.PENDING)));
	// @formatter:off
	whereClauseItems
		.add("((pa.firstEncounterDate is null and :now > add_day(:flagDaysBeforeMaximumReached, add_month(:maxMonthsAllowedForFirstEncounter, pa.startDate))) or "
			+ "(pa.lastEncounterDate is not null and :now > add_day(:flagDaysBeforeMaximumReached, add_month(:maxMonthsAllowedBetweenEncounters, pa.lastEncounterDate))))");
	// @formatter:on
	params.put("now", new Date());
	params.put("maxMonthsAllowedForFirstEncounter", maxMonthsAllowedForFirstEncounter);
	params.put("maxMonthsAllowedBetweenEncounters", maxMonthsAllowedBetweenEncounters);
	// The day count is negated before binding, so 30 is passed to add_day as -30, together with
	// the date that add_month has shifted.
	params.put("flagDaysBeforeMaximumReached", -1 * flagDaysBeforeMaximumReached);
	Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
	return q.getResultList();
    }

    /**
     * Matches patient/provider pairs from the map to assignments at the station where the provider
     * holds a position on the patient's team, and that position's team role qualifies for
     * encounters under the team's care type. Each result carries the patient DFN, the staff IEN,
     * the staff's timeline interval on the position, and the assignment. The LinkedHashSet drops
     * duplicates across batches and keeps first-seen order. validStatuses must be non-null; an
     * empty map runs no query and returns an empty list.
     */
    @Override
    public List<PatientProviderAndAssignment> findPatientAndProviderEncounterTeamletAssignmentsOnSameTeamInStation(
	    String stationNumber, LookupCriteria<PatientAssignmentStatusType> validStatuses,
	    Map<String, Set<String>> patientDFNToProviderIENMap, BatchCallback batchCallback,
	    QueryCustomization... customization) {
	Set<PatientProviderAndAssignment> results = new LinkedHashSet<PatientProviderAndAssignment>();
	List<String> patientProviderEntries = new ArrayList<String>(patientDFNToProviderIENMap.size() * 2);
	
	for (Map.Entry<String, Set<String>> entry : patientDFNToProviderIENMap.entrySet()) {
	    String patientDFN = entry.getKey();
	    Set<String> providerIENs = entry.getValue();
	    for (String providerIEN : providerIENs) {
		// Each pair is encoded as "dfn|ien", so DFN "100" and IEN "7" give "100|7", which is
		// compared with the same CONCAT in the query.
		patientProviderEntries.add(patientDFN + "|" + providerIEN);
	    }
	}
	
	int batchSize = 1000;
	// Batches of 1000 keep the IN list bounded. For example, 2500 entries run three batches of
	// 1000, 1000 and 500, and the subList end is capped at the list size.
	for (int i = 0; i < patientProviderEntries.size(); i += batchSize) {
	    if (batchCallback != null) {
		batchCallback.preBatch(i, batchSize, patientProviderEntries.size());
	    }
	    List<String> chunk = patientProviderEntries.subList(i, Math.min(patientProviderEntries.size(),
		    i + batchSize));
	  
	    StringBuilder sb = new StringBuilder("select vpat.dfn, st.staff.ien, st.startDate, st.endDate, pa");
	    sb.append(" from ").append(PatientAssignment.class.getName()).append(" pa");
	    sb.append(" join pa.patient pat");
	    sb.append(" join pat.vistaPatients vpat");
	    sb.append(" join pa.team t");
	    sb.append(" join t.positions p");
	    sb.append(" join p.staffTimeline st");
	    // CareTypeTeamRole is added as a cross join and tied to the team's care type and the
	    // position's team role in the where clause.
	    sb.append(", ").append(CareTypeTeamRole.class.getName()).append(" cttr");
	    List<String> whereClauseItems = new ArrayList<String>();
	    Map<String, Object> params = new HashMap<String, Object>();
	    whereClauseItems.add("vpat.sta3n = :stationNumber");
	    whereClauseItems.add("t.sta3n = :stationNumber");
	    params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));
	    validStatuses.append(whereClauseItems, params, "pa.assignmentStatus.code");
	    whereClauseItems.add("cttr.careType = t.careType");
	    whereClauseItems.add("cttr.teamRole = p.teamRole");
	    whereClauseItems.add("cttr.encounterQualification = true");
	    whereClauseItems.add("CONCAT(vpat.dfn,'|',st.staff.ien) in (:patientProviderEntries)");
	    params.put("patientProviderEntries", chunk);
	    Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
	
	    List<Object[]> resultList = q.getResultList();
	    for (Object[] result : resultList) {
		String patientDFN = (String) result[0];
		String providerIEN = (String) result[1];
		ZonedDateTime staffStart = (ZonedDateTime) result[2];
		ZonedDateTime staffEnd = (ZonedDateTime) result[3];
		PatientAssignment pa = (PatientAssignment) result[4];
		
		PatientProviderAndAssignment ppa = new PatientProviderAndAssignment(patientDFN, providerIEN,
			new TimelineUtil.SimpleTimelineInterval(staffStart, staffEnd), pa);
		results.add(ppa);
		if (batchCallback != null) {
		    batchCallback.itemAdded(ppa);
		}
	    }
	    if (batchCallback != null) {
		// postBatch receives null for both success and exception here. If a batch fails, the
		// exception propagates without a postBatch call.
		batchCallback.postBatch(i, batchSize, patientProviderEntries.size(), null, null);
	    }
	}
	return new ArrayList<>(results);
    }

    /**
     * This one uses DFN
     */
    @Override
    public List<PatientProviderAndAssignment> findPatientAndProviderEncounterTeamletAssignmentsOnSameTeamInStation1(
	    String stationNumber, LookupCriteria<PatientAssignmentStatusType> validStatuses,
	    Map<String, Set<String>> patientDFNOrEDIPIToProviderIENMap, BatchCallback batchCallback,
	    QueryCustomization... customization) {
	// Performs the same matching as the previous method, but each pair becomes its own
	// parameterized (dfn, ien) condition instead of a concatenated string. The assignment and the
	// staff member must also be at the station. With 1000 pairs per batch, one query carries up to
	// 2000 pair parameters plus the others. postBatch reports true after a batch succeeds, or
	// false with the exception before the exception is rethrown.
	Set<PatientProviderAndAssignment> results = new LinkedHashSet<PatientProviderAndAssignment>();

	List<String[]> patientProviderEntries = new ArrayList<String[]>(
		patientDFNOrEDIPIToProviderIENMap.size() * 2);

	for (Map.Entry<String, Set<String>> entry : patientDFNOrEDIPIToProviderIENMap.entrySet()) {
	    String patientDFNOrEDIPI = entry.getKey();
	    Set<String> providerIENs = entry.getValue();
	    for (String providerIEN : providerIENs) {
		patientProviderEntries.add( new String[] {patientDFNOrEDIPI, providerIEN}) ;
	    }
	}

	int batchSize = 1000;
	for (int i = 0; i < patientProviderEntries.size(); i += batchSize) {
	    try {
		if (batchCallback != null) {
		    batchCallback.preBatch(i, batchSize, patientProviderEntries.size());
		}
		List<String[]> chunk = patientProviderEntries.subList(i, Math.min(patientProviderEntries.size(),
			i + batchSize));

		StringBuilder sb = new StringBuilder("select vpat.dfn, st.staff.ien, st.startDate, st.endDate, pa");
		sb.append(" from ").append(PatientAssignment.class.getName()).append(" pa");
		sb.append(" join pa.patient pat");
		sb.append(" join pat.vistaPatients vpat");
		sb.append(" join pa.team t");
		sb.append(" join t.positions p");
		sb.append(" join p.staffTimeline st");
		sb.append(", ").append(CareTypeTeamRole.class.getName()).append(" cttr");
		List<String> whereClauseItems = new ArrayList<String>();
		Map<String, Object> params = new HashMap<String, Object>();
		whereClauseItems.add("vpat.sta3n = :stationNumber");
		whereClauseItems.add("t.sta3n = :stationNumber");
		whereClauseItems.add("pa.sta3n = :stationNumber");
		whereClauseItems.add("st.staff.sta3n = :stationNumber");
		params.put("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber));
		validStatuses.append(whereClauseItems, params, "pa.assignmentStatus.code");
		whereClauseItems.add("cttr.careType = t.careType");
		whereClauseItems.add("cttr.teamRole = p.teamRole");
		whereClauseItems.add("cttr.encounterQualification = true");
		// For a chunk of two pairs, the clause reads " ((vpat.dfn=:dfn0 and st.staff.ien=:ien0) or
		// (vpat.dfn=:dfn1 and st.staff.ien=:ien1))". Parameter names restart at 0 in each batch,
		// because params is rebuilt for every batch.
		StringBuffer longWhereClause = new StringBuffer(" (");
		for (int j = 0; j < chunk.size(); j++) {
		    if (j > 0) {
			longWhereClause.append( " or ");
		    }
		    longWhereClause.append( "(vpat.dfn=:dfn" + j + " and st.staff.ien=:ien"+j+")");
		    params.put("dfn"+j, chunk.get(j)[0]);
		    params.put("ien"+j, chunk.get(j)[1]);
		}
		longWhereClause.append( ")");
		whereClauseItems.add( longWhereClause.toString());
		Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);

		List<Object[]> resultList = q.getResultList();
		for (Object[] result : resultList) {
		    String patientDFN = (String) result[0];
		    String providerIEN = (String) result[1];
		    ZonedDateTime staffStart = (ZonedDateTime) result[2];
		    ZonedDateTime staffEnd = (ZonedDateTime) result[3];
		    PatientAssignment pa = (PatientAssignment) result[4];

		    PatientProviderAndAssignment ppa = new PatientProviderAndAssignment(patientDFN, providerIEN,
			    new TimelineUtil.SimpleTimelineInterval(staffStart, staffEnd), pa);
		    results.add(ppa);
		    if (batchCallback != null) {
			batchCallback.itemAdded(ppa);
		    }
		}
		if (batchCallback != null) {
		    batchCallback.postBatch(i, batchSize, patientProviderEntries.size(), true, null);
		}
	    } catch (Exception e) {
		if (batchCallback != null) {
		    batchCallback.postBatch(i, batchSize, patientProviderEntries.size(), false, e);
		}
		// Rethrowing the caught Exception compiles without a throws clause, because the try block
		// can only throw unchecked exceptions, and Java's precise rethrow keeps that type.
		throw e;
	    }
	}
	return new ArrayList<>(results);
    }

    /**
     * Pairs an assignment on the given team with a non-canceled assignment for the same patient on
     * another team that has the same care type and sta3n, where the dates overlap. The COALESCE
     * branch writes overlap as not (start1 >= end2 or end1 <= start2). By De Morgan's law this
     * equals start1 < end2 and end1 > start2, as used in the other branch.
     */
    @Override
    public List<PatientAssignment[]> findOverlappingPatientAssignmentsToSpecificTeamInThreeDigitStations(
	    long teamId, ZonedDateTime afterDate, Long patientAssignmentId,
	    QueryCustomization... customization) {

	StringBuilder sb = new StringBuilder("select p1, p2 from ");
	sb.append(PatientAssignment.class.getName()).append(" p1,");
	sb.append(PatientAssignment.class.getName()).append(" p2");
	List<String> whereClauseItems = new ArrayList<String>();
	Map<String, Object> paramMap = new HashMap<String, Object>();
	whereClauseItems.add("p1.team <> p2.team");
	whereClauseItems.add("p1.patient = p2.patient");
	whereClauseItems.add("p1.team.id = :teamId");
	paramMap.put("teamId", teamId);
	whereClauseItems.add("p1.team.sta3n = p2.team.sta3n");
	whereClauseItems.add("p1.team.careType.code = p2.team.careType.code");
	whereClauseItems.add("p1.assignmentStatus.code <> :canceledStatus");
	whereClauseItems.add("p2.assignmentStatus.code <> :canceledStatus");
	paramMap.put("canceledStatus", PatientAssignmentStatusType.CANCELED.getCode());
	if (noFunctionCalls) {
	    whereClauseItems.add("(((p1.endDate IS NULL) OR (p2.startDate IS NULL) OR (p1.endDate > p2.startDate))"
	    		                     + "\tand ((p1.startDate IS NULL) OR (p2.endDate IS NULL) OR (p1.startDate < p2.endDate)))");
	} else {
	    whereClauseItems
		    .add("not ( COALESCE(p1.startDate, '1900-01-01') >= COALESCE(p2.endDate, '2199-01-01')  "
			    + "or COALESCE(p1.endDate, '2199-01-01') <= COALESCE(p2.startDate, '1900-01-01') )");
	}

	if (afterDate != null) {
	    whereClauseItems.add("p1.endDate is null or p1.endDate > :afterDate");
	    whereClauseItems.add("p2.endDate is null or p2.endDate > :afterDate");
	    paramMap.put("afterDate", afterDate);
	}
	if (patientAssignmentId != null) {
	    whereClauseItems.add("p1.id = :patientAssignmentId");
	    paramMap.put("patientAssignmentId", patientAssignmentId);
	}

	Query q = constructQuery(em, sb, whereClauseItems, paramMap, null, customization);
	List<PatientAssignment[]> finalResults = new ArrayList<PatientAssignment[]>();
	List<Object[]> results = q.getResultList();
	for (Object[] result : results) {
	    finalResults.add(new PatientAssignment[] { (PatientAssignment) result[0], (PatientAssignment) result[1] });
	}
	return finalResults;
    }

    /**
     * Bulk JPQL update that clears ien on every assignment holding the given value whose team
     * belongs to the institution; the institution filter sits in the id subquery. Returns the
     * number of rows changed.
     */
    @Override
    public int nullifyIen(Long institutionId, String ien) {
	Query q = em
		.createQuery(
			"update " + PatientAssignment.class.getName() + " set ien = null where id in (select p.id from "
				+ PatientAssignment.class.getName()
				+ " p where p.ien = :ien and p.team.institution.id = :institutionId)")
		.setParameter("institutionId", institutionId).setParameter("ien", ien);

	int changes = q.executeUpdate();
	flushIfDebug();
	return changes;
    }

    /**
     * Runs the named query getPatientsWithIncompleteDirectCareProviderAssignment for the team, an
     * optional assignment id and an optional date, excluding canceled assignments, and then loads
     * the returned ids as entities. activeOnOrAfter is converted to a java.util.Date, and null
     * stays null. The result order follows the values of the map that findRequiredByPrimaryKeys
     * returns, not the query's order.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PatientAssignment> findWithMissingDirectCareProviderAssignment(long teamId, Long patientAssignmentId,
	    ZonedDateTime activeOnOrAfter) {
	// Flushing outside a transaction would throw TransactionRequiredException, so the flush runs
	// only when a transaction is active. Inside one, the flush makes pending changes visible to
	// the named query.
	if (TransactionSynchronizationManager.isActualTransactionActive()) {
	    // This can be costly, but helps ensure that CareType team role assignment changes
	    //  before closing an assignment are honored.
	    em.flush();
	}

	List<PatientAssignment> results = new ArrayList<>();
	List<BigDecimal> queryResults = em.createNamedQuery("getPatientsWithIncompleteDirectCareProviderAssignment")
		.setParameter("teamId", teamId)
	.setParameter("teamPatientAssignId", patientAssignmentId)
	.setParameter("canceledStatusCode", PatientAssignmentStatus.PatientAssignmentStatusType.CANCELED.getCode())
	.setParameter("afterDate", activeOnOrAfter==null?null:Date.from(activeOnOrAfter.toInstant()))
	.getResultList();
	// The query returns ids as BigDecimal, so each one is narrowed with longValue before the
	// entities are loaded.
	List<Long> ids = new ArrayList<>(queryResults.size());
	for (BigDecimal r : queryResults) {
	    ids.add(r.longValue());
	}
	Map<Long, PatientAssignment> map = findRequiredByPrimaryKeys(ids);
	results.addAll(map.values());
	return results;
    }

    /**
     * Progress hooks for the batched provider matching: preBatch runs before each batch, itemAdded
     * for each result, and postBatch after the batch. start is the index of the batch's first
     * entry. succeeded is null from the first matching method; the second passes true, or false
     * together with the exception when a batch fails.
     */
    public interface BatchCallback {
	void preBatch(int start, int batchSize, int totalItems);
	
	void itemAdded(PatientProviderAndAssignment item);
	
	void postBatch(int start, int batchSize, int totalItems, Boolean succeeded, Exception exception);
    }

    /**
     * Requires an exact match on patient, team and end date. A null endDate is bound as null, and
     * "= null" is never true in SQL, so open-ended assignments cannot be found this way.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public List<PatientAssignment> findAssignmentWithSamePatientSameTeamSameEndDate(long patientId, long teamId, ZonedDateTime endDate) {
	Query q = em.createQuery("select t from " + PatientAssignment.class.getName()
		+ " t where t.patient.id = :patientId and t.team.id = :teamId and t.endDate = :endDate")
		.setParameter("patientId", patientId)
		.setParameter("teamId", teamId)
		.setParameter("endDate", endDate);
	return q.getResultList();
    }
}
