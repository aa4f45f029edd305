package gov.va.med.pcmm.service.messaging.events;

import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * Asks for the encounter dates found for a patient assignment by the auto-inactivation
 * job to be processed again (when the job's own processing of them did not finish).
 */
public class PatientAssignmentEncountersUpdateEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are passed to findByPrimaryKey as they are.
	 */
	private Long jobExecutionResultId;
	private Long jobExecutionItemId;
	/**
	 * A primitive, so it is 0 when never set.
	 */
	private long patientAssignmentId;
	/**
	 * The set and its elements are serialized with the event. If serializing fails, the sender
	 * logs it and the event is dropped.
	 */
	private SortedSet<EncounterInfo> patientDatesWithAnyProvider;

	public Long getJobExecutionResultId()
	{
		return jobExecutionResultId;
	}

	public void setJobExecutionResultId(Long jobExecutionResultId)
	{
		this.jobExecutionResultId = jobExecutionResultId;
	}

	public Long getJobExecutionItemId()
	{
		return jobExecutionItemId;
	}

	public void setJobExecutionItemId(Long jobExecutionItemId)
	{
		this.jobExecutionItemId = jobExecutionItemId;
	}

	public long getPatientAssignmentId()
	{
		return patientAssignmentId;
	}

	public void setPatientAssignmentId(long patientAssignmentId)
	{
		this.patientAssignmentId = patientAssignmentId;
	}

	/**
	 * @return the encounters of the patient with any provider of the assignment's team
	 */
	public SortedSet<EncounterInfo> getPatientDatesWithAnyProvider()
	{
		return patientDatesWithAnyProvider;
	}

	public void setPatientDatesWithAnyProvider(SortedSet<EncounterInfo> patientDatesWithAnyProvider)
	{
		this.patientDatesWithAnyProvider = patientDatesWithAnyProvider;
	}
}
