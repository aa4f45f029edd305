package gov.va.med.pcmm.service.validation.validators;

import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The consistency rules of patient assignments (PAT_ASSN_*) and patient position assignments (PAT_POS_ASSN_*).
 * Each adds to the context an error per breach it finds, with the message key "validation." + its name; the
 * first two arguments of the message are the patient and the team.
 */
public enum ValidatorType
{
	/** The assignment lies within one period in which the team is active. */
	PAT_ASSN_ACTIVE_WHEN_TEAM_ACTIVE
	{
		@Override
		public void validate(ValidationContext c)
		{
			// The DAO does the check. It gets the assignment id (null in the team scope) and
			// afterDate (null outside it).
			for (PatientAssignment pa : c.getPatientAssignmentDAO().findAssignmentsOutsideOfTeamActiveIntervals(c.getTeamId(),
				c.getPatientAssignmentId(), c.getAfterDate())) {
				c.error(this, pa, pa.getStartDate(), pa.getEndDate());
			}
		}
	},

	/** A home based primary care assignment does not overlap a primary care assignment at the same station. */
	PAT_ASSN_HBPC_NO_OVERLAP_PC_WITHIN_SAME_STATION
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment[] p : c.getPatientAssignmentDAO().findConcurrentPCAssignmentsInSameStationForHBPCAssignment(c.getTeamId(),
				c.getPatientAssignmentId(), c.getAfterDate(), c.getSta3n())) {
				// Each pair is the assignment reported and the one it clashes with. The message
				// gets the other team and the first one's station.
				c.error(this, p[0], p[1].getTeam().getName(), p[0].getTeam().getSta3n());
			}
		}
	},

	/** A patient assigned to a preceptee's (associate provider's) position is so only while the preceptee is precepted. */
	PAT_ASSN_INSIDE_AP_PRECEPTEE_DATES
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment pa : c.getPatientAssignments()) {
				for (PatientPositionAssignment ppa : c.getPositionAssignments(pa)) {
					List<PreceptorAssignment> precepted = c.getPreceptorAssignmentDAO().findByCriteria(null, null, null, null,
						Collections.singleton(ppa.getPosition().getId()), null, null);
					// A position never precepted is not checked. Otherwise the preceptor
					// assignments, with no date filter, must together cover the position
					// assignment, so a gap fails it.
					if (!precepted.isEmpty() && !ValidationContext.covers(precepted, ppa)) {
						c.error(this, pa, ppa.getPosition().getRoleAndDescription(), ppa.getStartDate(), ppa.getEndDate());
					}
				}
			}
		}
	},

	/** A patient assignment of a team with direct care provider (DCP) roles has a DCP position assignment until it ends. */
	PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment pa : c.getPatientAssignmentDAO().findWithMissingDirectCareProviderAssignment(c.getTeamId(),
				c.getPatientAssignmentId(), c.getAfterDate())) {
				// The message has only the patient and the team.
				c.error(this, pa);
			}
		}
	},

	/** A patient is assigned to one direct care provider position of the team at a time. */
	PAT_ASSN_MULTIPLE_EXPLICIT_DCP_ASSIGNMENT
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment pa : c.getPatientAssignments()) {
				List<PatientPositionAssignment> dcp = new ArrayList<>();
				for (PatientPositionAssignment ppa : c.getPositionAssignments(pa)) {
					if (ValidationContext.isDirectCareProvider(ppa.getPosition(), pa)) {
						dcp.add(ppa);
					}
				}
				// Each pair is tried once (j > i), so three mutually overlapping DCP assignments
				// give three errors.
				for (int i = 0; i < dcp.size(); i++) {
					for (int j = i + 1; j < dcp.size(); j++) {
						if (ValidationContext.overlaps(dcp.get(i), dcp.get(j))) {
							c.error(this, pa, dcp.get(i).getPosition().getRoleAndDescription(), dcp.get(j).getPosition().getRoleAndDescription());
						}
					}
				}
			}
		}
	},

	/** A patient has at most one home based primary care assignment at a time within a three-digit station. */
	PAT_ASSN_NO_DUAL_HBPC_WITHIN_SAME_THREE_DIGIT_STATIONS
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment[] p : c.getPatientAssignmentDAO().findOverlappingPatientAssignmentsToSpecificTeamInThreeDigitStations(
				c.getTeamId(), c.getAfterDate(), c.getPatientAssignmentId())) {
				// Pairs whose first team is not home based primary care are skipped.
				if (p[0].getTeam().getCareType().isPrimaryCareHBPC()) {
					c.error(this, p[0], p[1].getTeam().getName(), p[0].getTeam().getSta3n());
				}
			}
		}
	},

	/** A patient has at most one active (or one pending) primary care assignment within a station. */
	PAT_ASSN_NO_DUAL_PCP_WITHIN_SAME_STATION
	{
		@Override
		public void validate(ValidationContext c)
		{
			// Unlike its neighbours, this call passes neither afterDate nor the station.
			for (PatientAssignment[] p : c.getPatientAssignmentDAO().findCurrentUnapprovedPCAssignmentsInSameStation(c.getTeamId(),
				c.getPatientAssignmentId())) {
				c.error(this, p[0], p[1].getTeam().getName(), p[0].getTeam().getSta3n());
			}
		}
	},

	/** The assignments of a patient to a team do not overlap. */
	PAT_ASSN_NO_OVERLAP_WITHIN_TEAM
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment[] p : c.getPatientAssignmentDAO().findOverlappingAssignmentsWithinTeam(c.getTeamId(), null,
				c.getPatientAssignmentId(), c.getAfterDate(), c.getSta3n())) {
				// Both date ranges go to the message, and an open end reads "open".
				c.error(this, p[0], p[0].getStartDate(), p[0].getEndDate(), p[1].getStartDate(), p[1].getEndDate());
			}
		}
	},

	/** A primary care assignment does not overlap a home based primary care assignment at the same station. */
	PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment[] p : c.getPatientAssignmentDAO().findConcurrentHBPCAssignmentsInSameStationForPCAssignment(c.getTeamId(),
				c.getPatientAssignmentId(), c.getAfterDate(), c.getSta3n())) {
				c.error(this, p[0], p[1].getTeam().getName(), p[0].getTeam().getSta3n());
			}
		}
	},

	/** The direct care provider position assignments of a patient lie within the patient's assignment to the team. */
	PAT_ASSN_TO_DCP_INSIDE_PCP_DATES
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment pa : c.getPatientAssignments()) {
				for (PatientPositionAssignment ppa : c.getPositionAssignments(pa)) {
					if (ValidationContext.isDirectCareProvider(ppa.getPosition(), pa)
						&& !ValidationContext.covers(Collections.singletonList(pa), ppa)) {
						c.error(this, pa, ppa.getPosition().getRoleAndDescription(), ppa.getStartDate(), ppa.getEndDate(), pa.getStartDate(),
							pa.getEndDate());
					}
				}
			}
		}
	},

	/** A patient is assigned to a position only while the position is active. */
	PAT_POS_ASSN_ENSURE_POSITION_ACTIVE
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientPositionAssignment ppa : c.getPositionAssignments()) {
				// The position's status timeline must be active for the whole position assignment.
				if (!ValidationContext.isActiveThroughout(ppa.getPosition().getTimeline(), ppa)) {
					c.error(this, ppa.getPatientAssignment(), ppa.getPosition().getRoleAndDescription(), ppa.getStartDate(), ppa.getEndDate());
				}
			}
		}
	},

	/** The assignments of a patient to a position of a team do not overlap. */
	PAT_POS_ASSN_NO_OVERLAP_WITHIN_TEAM
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientPositionAssignment ppa : c.getPositionAssignments()) {
				PatientAssignment pa = ppa.getPatientAssignment();
				// Finds every assignment of the patient to this position in the team, whatever its
				// dates. This includes ppa itself, which is skipped by id.
				for (PatientPositionAssignment other : c.getPatientPositionAssignmentDAO().findByCriteria(pa.getPatient().getId(), null,
					pa.getTeam().getId(), null, ppa.getPosition().getId(), null)) {
					// in the team scope each pair is reported once
					boolean reportedWithOther = c.isTeamScope() && other.getId() < ppa.getId() && c.isChecked(other);
					if (!other.getId().equals(ppa.getId()) && !reportedWithOther && !ValidationContext.isCanceled(other.getPatientAssignment())
						&& ValidationContext.overlaps(ppa, other)) {
						c.error(this, pa, ppa.getPosition().getRoleAndDescription());
					}
				}
			}
		}
	},

	/** A patient is assigned to a position only while a staff member is assigned to it. */
	PAT_POS_ASSN_RANGES_WITHIN_STAFF_ASSN_RANGES
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientPositionAssignment ppa : c.getPositionAssignments()) {
				// The staff intervals must together cover the position assignment, so a gap
				// between two staff assignments fails it.
				if (!ValidationContext.covers(ppa.getPosition().getStaffTimeline(), ppa)) {
					c.error(this, ppa.getPatientAssignment(), ppa.getPosition().getRoleAndDescription(), ppa.getStartDate(), ppa.getEndDate());
				}
			}
		}
	},

	/**
	 * A patient is assigned to one position of a team role at a time among the teams of the same care type
	 * within a three-digit station (the configured one, else that of the position assignment).
	 */
	PAT_POS_ASSN_TEAM_ROLE_ONLY_ALLOWED_ONE_WITHIN_THREE_DIGIT_STATION
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientPositionAssignment ppa : c.getPositionAssignments()) {
				PatientAssignment pa = ppa.getPatientAssignment();
				// The configured station wins over the position assignment's own.
				String sta3n = c.getSta3n() != null ? c.getSta3n() : ppa.getSta3n();
				// There is no once-per-pair rule here, so in the team scope both sides of a clash
				// can report it.
				for (PatientPositionAssignment other : c.getPatientPositionAssignmentDAO().findByCriteria(pa.getPatient().getId(), null, null,
					null, null, sta3n)) {
					PatientAssignment otherPa = other.getPatientAssignment();
					// Assignments within the same team are not counted. Only other teams of the
					// same care type with the same team role are.
					if (!otherPa.getTeam().getId().equals(pa.getTeam().getId()) && !ValidationContext.isCanceled(otherPa)
						&& otherPa.getTeam().getCareType().getId().equals(pa.getTeam().getCareType().getId())
						&& other.getPosition().getTeamRole().getId().equals(ppa.getPosition().getTeamRole().getId())
						&& ValidationContext.overlaps(ppa, other)) {
						c.error(this, pa, ppa.getPosition().getTeamRole().getName(), sta3n, otherPa.getTeam().getName());
					}
				}
			}
		}
	},

	/** A patient is assigned to one position of each team role of the team at a time. */
	PAT_POS_ASSN_TO_UNIQUE_ROLES
	{
		@Override
		public void validate(ValidationContext c)
		{
			for (PatientAssignment pa : c.getPatientAssignments()) {
				List<PatientPositionAssignment> ppas = c.getPositionAssignments(pa);
				for (int i = 0; i < ppas.size(); i++) {
					Position p = ppas.get(i).getPosition();
					// Each pair is tried once (j > i). The message names only the team role.
					for (int j = i + 1; j < ppas.size(); j++) {
						if (p.getTeamRole().getId().equals(ppas.get(j).getPosition().getTeamRole().getId())
							&& ValidationContext.overlaps(ppas.get(i), ppas.get(j))) {
							c.error(this, pa, p.getTeamRole().getName());
						}
					}
				}
			}
		}
	};

	/**
	 * Checks the rule on the data of the context and adds an error to it for each breach.
	 */
	public abstract void validate(ValidationContext c);
}
