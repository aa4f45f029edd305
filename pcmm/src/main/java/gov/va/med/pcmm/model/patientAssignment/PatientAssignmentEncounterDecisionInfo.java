package gov.va.med.pcmm.model.patientAssignment;

import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * The encounters that decide a patient assignment's dates: the first and the last valid encounter, and
 * the start date they lead to.
 */
public class PatientAssignmentEncounterDecisionInfo implements Serializable
{
	/**
	 * Serializing this holder needs EncounterInfo to be serializable whenever an encounter is set.
	 */
	private static final long serialVersionUID = -1474105893305040817L;

	private EncounterInfo firstEncounter;
	private EncounterInfo lastEncounter;
	/**
	 * This holder has no checks: every field starts null, and any may stay null or be set
	 * independently of the others.
	 */
	private ZonedDateTime proposedAssignmentStart;

	public EncounterInfo getFirstEncounter()
	{
		return firstEncounter;
	}

	public void setFirstEncounter(EncounterInfo firstEncounter)
	{
		this.firstEncounter = firstEncounter;
	}

	public EncounterInfo getLastEncounter()
	{
		return lastEncounter;
	}

	public void setLastEncounter(EncounterInfo lastEncounter)
	{
		this.lastEncounter = lastEncounter;
	}

	public ZonedDateTime getProposedAssignmentStart()
	{
		return proposedAssignmentStart;
	}

	public void setProposedAssignmentStart(ZonedDateTime proposedAssignmentStart)
	{
		this.proposedAssignmentStart = proposedAssignmentStart;
	}
}
