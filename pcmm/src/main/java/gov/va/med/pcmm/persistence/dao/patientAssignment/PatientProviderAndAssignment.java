/*
 * Pairs a patient and a provider with the provider's staff assignment interval and the patient's
 * team assignment, as an immutable value. Equality and hashing compare ids and dates rather than
 * object identity, so instances built from separately loaded objects with the same values collapse
 * into one entry in hash sets or maps.
 */
package gov.va.med.pcmm.persistence.dao.patientAssignment;

import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.util.TimelineUtil;

import java.util.Objects;

/**
 * A patient (by DFN or EDIPI) and a provider (by IEN) who saw each other, with the interval of the provider's
 * assignment to a position of the team and the patient's assignment to that team.
 */
public class PatientProviderAndAssignment
{
	private final String patientDFN;
	private final String providerIEN;
	private final TimelineUtil.SimpleTimelineInterval staffAssignmentInterval;
	private final PatientAssignment patientAssignment;

	public PatientProviderAndAssignment(String patientDFN, String providerIEN, TimelineUtil.SimpleTimelineInterval staffAssignmentInterval,
		PatientAssignment patientAssignment)
	{
		this.patientDFN = patientDFN;
		this.providerIEN = providerIEN;
		this.staffAssignmentInterval = staffAssignmentInterval;
		this.patientAssignment = patientAssignment;
	}

	public String getPatientDFN()
	{
		return patientDFN;
	}

	public String getProviderIEN()
	{
		return providerIEN;
	}

	public TimelineUtil.SimpleTimelineInterval getStaffAssignmentInterval()
	{
		return staffAssignmentInterval;
	}

	public PatientAssignment getPatientAssignment()
	{
		return patientAssignment;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PatientProviderAndAssignment)) {
			return false;
		}
		PatientProviderAndAssignment other = (PatientProviderAndAssignment) o;
		// Compares the interval by its start and end dates and the assignment by id; both fields
		// must be non-null on each side, or this throws NullPointerException.
		return Objects.equals(patientDFN, other.patientDFN) && Objects.equals(providerIEN, other.providerIEN)
			&& Objects.equals(staffAssignmentInterval.getStartDate(), other.staffAssignmentInterval.getStartDate())
			&& Objects.equals(staffAssignmentInterval.getEndDate(), other.staffAssignmentInterval.getEndDate())
			&& Objects.equals(patientAssignment.getId(), other.patientAssignment.getId());
	}

	@Override
	public int hashCode()
	{
		// Leaves out the interval dates, which stays consistent with equals because every hashed
		// field is also compared there.
		return Objects.hash(patientDFN, providerIEN, patientAssignment.getId());
	}
}
