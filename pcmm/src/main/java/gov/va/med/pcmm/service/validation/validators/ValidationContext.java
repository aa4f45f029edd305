package gov.va.med.pcmm.service.validation.validators;

import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.timeline.TimelineEvent;
import gov.va.med.pcmm.model.timeline.TimelineInterval;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientPositionAssignmentDAO;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.TimelineUtil;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What one validator of a request runs on: the team, the object of its scope, the DAOs that read the data,
 * and the errors it finds. The background (team) scope checks the team's assignments in effect from the
 * start of today (in the time zone of the request) on; the other scopes check their object whatever its dates.
 * Canceled patient assignments are never checked. Intervals: start inclusive, end exclusive, null open.
 */
public class ValidationContext
{
	/**
	 * Used for an open start or end, so interval comparisons need no null checks.
	 */
	private static final ZonedDateTime MIN_DATE = ZonedDateTime.of(1900, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
	private static final ZonedDateTime MAX_DATE = ZonedDateTime.of(2199, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);

	private final PatientAssignmentDAO patientAssignmentDAO;
	private final PatientPositionAssignmentDAO patientPositionAssignmentDAO;
	private final PreceptorAssignmentDAO preceptorAssignmentDAO;
	private final long teamId;
	private final ValidatorConfig config;
	private final ZonedDateTime afterDate;
	private final List<ServiceValidationException> errors = new ArrayList<>();

	public ValidationContext(PatientAssignmentDAO patientAssignmentDAO, PatientPositionAssignmentDAO patientPositionAssignmentDAO,
		PreceptorAssignmentDAO preceptorAssignmentDAO, long teamId, ValidatorConfig config, ZoneId timeZone)
	{
		this.patientAssignmentDAO = patientAssignmentDAO;
		this.patientPositionAssignmentDAO = patientPositionAssignmentDAO;
		this.preceptorAssignmentDAO = preceptorAssignmentDAO;
		this.teamId = teamId;
		this.config = config;
		// Fixed once, when the context is made. truncatedTo(DAYS) gives midnight in the request's
		// zone, so 15:30 becomes 00:00 of that day. Other scopes keep null, so no date filter
		// applies to them.
		this.afterDate = isTeamScope() ? ZonedDateTime.now(timeZone).truncatedTo(ChronoUnit.DAYS) : null;
	}

	public PatientAssignmentDAO getPatientAssignmentDAO()
	{
		return patientAssignmentDAO;
	}

	public PatientPositionAssignmentDAO getPatientPositionAssignmentDAO()
	{
		return patientPositionAssignmentDAO;
	}

	public PreceptorAssignmentDAO getPreceptorAssignmentDAO()
	{
		return preceptorAssignmentDAO;
	}

	public long getTeamId()
	{
		return teamId;
	}

	/**
	 * @return the date the checked assignments must be in effect on or after, or null to check them all
	 */
	public ZonedDateTime getAfterDate()
	{
		return afterDate;
	}

	/**
	 * @return the three-digit station of the validator's configuration, or null
	 */
	public String getSta3n()
	{
		return config.getSta3n();
	}

	public boolean isTeamScope()
	{
		return config.getScopeType() == ValidationScopeType.TEAM_BACKGROUND;
	}

	/**
	 * @return the id of the patient assignment checked (that of the position assignment checked), or null for
	 *         the team scope
	 */
	public Long getPatientAssignmentId()
	{
		switch (config.getScopeType()) {
			case PATIENT_ASSIGNMENT:
				return config.getObjectId();
			case PATIENT_POSITION_ASSIGNMENT:
				// Each call reads the position assignment again to reach its patient assignment.
				return patientPositionAssignmentDAO.findRequiredByPrimaryKey(config.getObjectId()).getPatientAssignment().getId();
			default:
				return null;
		}
	}

	/**
	 * @return the patient assignments checked
	 */
	public List<PatientAssignment> getPatientAssignments()
	{
		List<PatientAssignment> result = new ArrayList<>();
		// The team scope asks the DAO for assignments active on or after afterDate. The other
		// scopes load their one assignment whatever its dates.
		List<PatientAssignment> found = isTeamScope()
			? patientAssignmentDAO.findAssignmentsForCriteria(DateCriteria.activeOnOrAfterDate(afterDate), teamId, null, null, null, null, null,
				null, null, null)
			: Collections.singletonList(patientAssignmentDAO.findRequiredByPrimaryKey(getPatientAssignmentId()));
		// Canceled assignments are dropped after loading, in every scope.
		for (PatientAssignment pa : found) {
			if (!isCanceled(pa)) {
				result.add(pa);
			}
		}
		return result;
	}

	/**
	 * @return the patient position assignments checked
	 */
	public List<PatientPositionAssignment> getPositionAssignments()
	{
		Collection<PatientPositionAssignment> found;
		switch (config.getScopeType()) {
			case PATIENT_ASSIGNMENT:
				// All position assignments of the patient assignment are taken, with no date
				// filter.
				found = patientAssignmentDAO.findRequiredByPrimaryKey(config.getObjectId()).getAssociatedPositions();
				break;
			case PATIENT_POSITION_ASSIGNMENT:
				found = Collections.singletonList(patientPositionAssignmentDAO.findRequiredByPrimaryKey(config.getObjectId()));
				break;
			default:
				found = patientPositionAssignmentDAO.findByCriteria(null, null, teamId, DateCriteria.activeOnOrAfterDate(afterDate), null, null);
		}
		List<PatientPositionAssignment> result = new ArrayList<>();
		for (PatientPositionAssignment ppa : found) {
			// A position assignment is dropped when its patient assignment is canceled.
			if (!isCanceled(ppa.getPatientAssignment())) {
				result.add(ppa);
			}
		}
		return result;
	}

	/**
	 * @return the position assignments of the patient assignment that are checked
	 */
	public List<PatientPositionAssignment> getPositionAssignments(PatientAssignment pa)
	{
		List<PatientPositionAssignment> result = new ArrayList<>();
		for (PatientPositionAssignment ppa : pa.getAssociatedPositions()) {
			// In the team scope this keeps only those in effect on or after afterDate. In the
			// other scopes isChecked keeps all.
			if (isChecked(ppa)) {
				result.add(ppa);
			}
		}
		return result;
	}

	/**
	 * @return whether the interval is in effect on or after the after date
	 */
	public boolean isChecked(TimelineInterval interval)
	{
		// The end is exclusive. An interval ending exactly at today's midnight, with afterDate at
		// that midnight, is not checked.
		return afterDate == null || interval.getEndDate() == null || interval.getEndDate().isAfter(afterDate);
	}

	/**
	 * Adds the error of the validator about the patient assignment: the arguments of its message are the
	 * patient, the team, then those given (an open date shows as "open").
	 */
	public void error(ValidatorType type, PatientAssignment pa, Serializable... more)
	{
		// Example: two more arguments give four. The patient is {0}, the team {1}, and the given
		// ones {2} and {3} of the message.
		Serializable[] args = new Serializable[more.length + 2];
		args[0] = pa.getPatient().getDisplayNameLastFirstAndSSNLast4();
		args[1] = pa.getTeam().getName();
		for (int i = 0; i < more.length; i++) {
			// Any null argument, not only an open end date, shows as "open".
			args[i + 2] = more[i] == null ? "open" : more[i];
		}
		// The key prefix plus the enum name must match an entry of messages.properties, or the key
		// itself is shown.
		errors.add(new ServiceValidationException("validation." + type.name(), args));
	}

	public List<ServiceValidationException> getErrors()
	{
		return errors;
	}

	public static boolean isCanceled(PatientAssignment pa)
	{
		return pa.getCalculatedAssignmentStatus() == PatientAssignmentStatusType.CANCELED;
	}

	/**
	 * @return whether the position's role is a direct care provider role of the care type of the team of the assignment
	 */
	public static boolean isDirectCareProvider(Position position, PatientAssignment pa)
	{
		for (CareTypeTeamRole ctr : pa.getTeam().getCareType().getCareTypeTeamRoles()) {
			// Roles are compared by id, not as objects.
			if (ctr.isDirectCareProvider() && ctr.getTeamRole().getId().equals(position.getTeamRole().getId())) {
				return true;
			}
		}
		return false;
	}

	public static boolean overlaps(TimelineInterval a, TimelineInterval b)
	{
		// The comparisons are strict and the end is exclusive, so intervals that only meet, one
		// ending when the other starts, do not overlap.
		return start(a).isBefore(end(b)) && start(b).isBefore(end(a));
	}

	/**
	 * @return whether the intervals together cover the whole interval
	 */
	public static boolean covers(Collection<? extends TimelineInterval> cover, TimelineInterval interval)
	{
		// Walks forward from the start, each time jumping to the furthest end among cover
		// intervals containing the point reached. A gap stops it. Example: [1,4) and [3,10) cover
		// [1,10) by reaching 4, then 10. [1,4) and [5,10) stop at 4. An empty cover fails any
		// interval longer than zero.
		ZonedDateTime reached = start(interval);
		ZonedDateTime end = end(interval);
		while (reached.isBefore(end)) {
			ZonedDateTime next = null;
			for (TimelineInterval c : cover) {
				// A cover starting exactly at the point reached counts. Requiring its end after
				// that point makes each step move forward, so the loop ends.
				if (!start(c).isAfter(reached) && end(c).isAfter(reached) && (next == null || end(c).isAfter(next))) {
					next = end(c);
				}
			}
			if (next == null) {
				return false;
			}
			reached = next;
		}
		return true;
	}

	/**
	 * @return whether the status timeline is ACTIVE over the whole interval
	 */
	public static boolean isActiveThroughout(Collection<? extends TimelineEvent> timeline, TimelineInterval interval)
	{
		// The status at the start must be active. After that, any non-active change strictly
		// inside the interval fails it. A change exactly at the end does not, since the end is
		// exclusive.
		if (!TimelineUtil.isStatusActiveAsOfDate(timeline, start(interval))) {
			return false;
		}
		for (TimelineEvent e : timeline) {
			if (e.getEffectiveDate().isAfter(start(interval)) && e.getEffectiveDate().isBefore(end(interval))
				&& e.getStatus().getLookupType() != PCMMStatusType.ACTIVE) {
				return false;
			}
		}
		return true;
	}

	private static ZonedDateTime start(TimelineInterval i)
	{
		return i.getStartDate() == null ? MIN_DATE : i.getStartDate();
	}

	private static ZonedDateTime end(TimelineInterval i)
	{
		return i.getEndDate() == null ? MAX_DATE : i.getEndDate();
	}
}
