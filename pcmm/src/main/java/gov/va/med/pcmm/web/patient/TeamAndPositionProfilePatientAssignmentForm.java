package gov.va.med.pcmm.web.patient;

import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the patient list of a team (or of one of its positions): the patient's assignment with its
 * direct care providers, the dates shown in the user's time zone.
 */
public class TeamAndPositionProfilePatientAssignmentForm
{
	/**
	 * Built once per row from datePattern; an invalid pattern fails in the constructor, not when a
	 * date is shown.
	 */
	private final DateTimeFormatter dateFormat;
	private final ZoneId zoneId;
	private final PatientAssignment patientAssignment;
	private final Position position;
	private final List<StaffAssignment> directCareProviderAssignments;
	private final boolean cernerInactive;

	/**
	 * @param datePattern the pattern the dates are shown with
	 * @param zoneId the user's time zone
	 * @param patientAssignment the assignment
	 * @param position the position whose list this is, or null for the team's
	 * @param directCareProviderAssignments the staff of the assignment's direct care provider positions
	 * @param cernerInactive whether the patient's record at the station is no longer active in the EHR
	 */
	public TeamAndPositionProfilePatientAssignmentForm(String datePattern, ZoneId zoneId, PatientAssignment patientAssignment,
		Position position, List<StaffAssignment> directCareProviderAssignments, boolean cernerInactive)
	{
		this.dateFormat = DateTimeFormatter.ofPattern(datePattern);
		this.zoneId = zoneId;
		this.patientAssignment = patientAssignment;
		this.position = position;
		this.directCareProviderAssignments = directCareProviderAssignments;
		this.cernerInactive = cernerInactive;
	}

	/**
	 * @return the values of the row as the list shows them
	 */
	public Map<String, Object> getLightVersion()
	{
		PatientAssignment pa = patientAssignment;
		// A HashMap keeps no key order and takes the null values below; the list reads the values
		// by key.
		Map<String, Object> row = new HashMap<>();
		row.put("patientAssignmentId", pa.getId());
		// The assignment must have a patient and a status, or building the row throws.
		row.put("patientId", pa.getPatient().getId());
		row.put("patientName", pa.getPatient().getDisplayNameLastFirst());
		row.put("assignmentStatus", pa.getAssignmentStatus().getName());
		row.put("startDate", format(pa.getStartDate()));
		row.put("endDate", format(pa.getEndDate()));
		row.put("autoInactivationDate", format(pa.getAutoInactivationDate()));
		row.put("lastEncounterDate", format(pa.getLastEncounterDate()));
		// Null in the team's list, where no position is named.
		row.put("positionId", position == null ? null : position.getId());
		// One entry per staff assignment, in the order given; an empty list gives an empty list,
		// never null.
		List<String> providers = new ArrayList<>();
		for (StaffAssignment sa : directCareProviderAssignments) {
			// Each entry is the team role name, a colon and a space, then the staff name; the
			// assignment's position, team role and staff must be set.
			providers.add(sa.getPosition().getTeamRole().getName() + ": " + sa.getStaff().getDisplayNameLastFirst());
		}
		row.put("directCareProviders", providers);
		row.put("cernerInactive", cernerInactive);
		return row;
	}

	private String format(ZonedDateTime date)
	{
		// Keeps the instant and shows it in the user's zone, so a late-evening UTC time can show
		// as the next day for a user east of UTC. A missing date stays null.
		return date == null ? null : date.withZoneSameInstant(zoneId).format(dateFormat);
	}
}
