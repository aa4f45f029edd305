package gov.va.med.pcmm.model.patientAssignment;

import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;

/**
 * A patient's assignment to a team (PCMM.TEAM_PATIENT_ASSIGN). Its status column is computed by the database
 * from the dates, the team's care type and the multi-PCP status (see getCalculatedAssignmentStatus).
 * <p>
 * The named query getPatientsWithIncompleteDirectCareProviderAssignment finds the ids of the team's
 * assignments (all, or the one given) that are not canceled, not ended on or before the date given (if any),
 * on a team whose care type has direct care provider (DCP) roles, and that have no assignment to a position
 * of a DCP role lasting until the patient assignment ends.
 */
@Entity
@Table(name = "TEAM_PATIENT_ASSIGN", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_PATIENT_ASSIGN_ID"))
@NamedNativeQuery(name = "getPatientsWithIncompleteDirectCareProviderAssignment", query =
	"select cast(pa.TEAM_PATIENT_ASSIGN_ID as numeric(19,0)) as TEAM_PATIENT_ASSIGN_ID"
	+ " from PCMM.TEAM_PATIENT_ASSIGN pa"
	+ " join PCMM.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS s on s.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID = pa.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID"
	+ " join PCMM.TEAM t on t.TEAM_ID = pa.TEAM_ID"
	+ " where pa.TEAM_ID = :teamId"
	+ " and (cast(:teamPatientAssignId as bigint) is null or pa.TEAM_PATIENT_ASSIGN_ID = :teamPatientAssignId)"
	+ " and s.CODE <> :canceledStatusCode"
	+ " and (cast(:afterDate as timestamp) is null or pa.END_DATE is null or pa.END_DATE > :afterDate)"
	+ " and exists (select r.PCM_STD_CARE_TYPE_TEAM_ROLE_ID from PCMM.PCM_STD_CARE_TYPE_TEAM_ROLE r"
	+ "   where r.PCM_STD_TEAM_CARE_TYPE_ID = t.PCM_STD_TEAM_CARE_TYPE_ID and r.DIRECT_CARE_PROVIDER_IND = 'Y')"
	+ " and not exists (select ppa.TEAM_PATIENT_POSITION_ASSIGN_ID from PCMM.TEAM_PATIENT_POSITION_ASSIGN ppa"
	+ "   join PCMM.TEAM_POSITION p on p.TEAM_POSITION_ID = ppa.TEAM_POSITION_ID"
	+ "   join PCMM.PCM_STD_CARE_TYPE_TEAM_ROLE r on r.PCM_STD_TEAM_ROLE_ID = p.PCM_STD_TEAM_ROLE_ID"
	+ "     and r.PCM_STD_TEAM_CARE_TYPE_ID = t.PCM_STD_TEAM_CARE_TYPE_ID"
	+ "   where ppa.TEAM_PATIENT_ASSIGN_ID = pa.TEAM_PATIENT_ASSIGN_ID and r.DIRECT_CARE_PROVIDER_IND = 'Y'"
	+ "   and (ppa.END_DATE is null or (pa.END_DATE is not null and ppa.END_DATE >= pa.END_DATE)))")
public class PatientAssignment extends AbstractPatientAssignment<PatientAssignment>
{
	// In the named query, a null teamPatientAssignId or afterDate turns that filter off; the casts
	// give a null parameter a type. A position assignment counts only if it is open, or if it ends
	// on or after the end of a patient assignment that has an end. For example, a patient
	// assignment ending on the 10th with a DCP position ending on the 9th is listed.
	private static final long serialVersionUID = 7520418412287651117L;

	// Needed by JPA to create instances when loading.
	public PatientAssignment()
	{
	}

	// Sets only the team and patient; dates are left to the caller and the status to the database.
	public PatientAssignment(Team team, Patient patient)
	{
		this.team = team;
		this.patient = patient;
	}
}
