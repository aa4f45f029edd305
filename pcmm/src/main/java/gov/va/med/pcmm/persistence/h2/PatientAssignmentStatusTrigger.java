package gov.va.med.pcmm.persistence.h2;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Computes PCMM.TEAM_PATIENT_ASSIGN.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID whenever a row is inserted or
 * updated (the column is computed by the database; the application never writes it), by the rule of
 * AbstractPatientAssignment.getCalculatedAssignmentStatus: on a team that is not primary care, INACTIVE once
 * ended, else ACTIVE; on a primary care team, the same if the assignment had a first encounter and its multi-PCP
 * status is none or APPROVED, otherwise CANCELED once ended, else PENDING.
 * Created at start by data.sql (BEFORE INSERT, UPDATE ... FOR EACH ROW).
 */
public class PatientAssignmentStatusTrigger extends AbstractRowTrigger
{
	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
	{
		// A team missing from PCMM.TEAM, or one without a care type, gives null, which is treated
		// as not primary care.
		Object careTypeCode = queryValue(conn,
			"select ct.CODE from PCMM.TEAM t join PCMM.PCM_STD_TEAM_CARE_TYPE ct"
			+ " on ct.PCM_STD_TEAM_CARE_TYPE_ID = t.PCM_STD_TEAM_CARE_TYPE_ID where t.TEAM_ID = ?",
			newRow[column("TEAM_ID")]);
		Object multiPcpStatusId = newRow[column("PCM_STD_MULTIPCP_STATUS_ID")];
		// The lookup is skipped when no multi-PCP status is set, and null then counts as none.
		Object multiPcpStatusCode = multiPcpStatusId == null ? null : queryValue(conn,
			"select CODE from PCMM.PCM_STD_MULTIPCP_STATUS where PCM_STD_MULTIPCP_STATUS_ID = ?", multiPcpStatusId);

		PatientAssignmentStatusType status = calculateStatus(
			careTypeCode == null ? null : careTypeCode.toString(),
			newRow[column("END_DATE")] != null,
			newRow[column("FIRST_ENCOUNTER_DATE")] != null,
			multiPcpStatusCode == null ? null : multiPcpStatusCode.toString());

		Object statusId = queryValue(conn,
			"select PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID from PCMM.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS where CODE = ?",
			status.getCode());
		// Every status code must exist in the lookup table; otherwise the insert or update fails.
		if (statusId == null) {
			throw new SQLException("No PCM_STD_TEAM_PATIENT_ASSIGN_STATUS row has code " + status.getCode());
		}
		// Stored as Long whatever numeric type the driver returns.
		newRow[column("PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID")] = Long.valueOf(((Number) statusId).longValue());
	}

	/**
	 * @return the status of an assignment to a team of the care type, ended or not, with a first encounter or
	 * not, and with the multi-PCP status (null for none)
	 */
	public static PatientAssignmentStatusType calculateStatus(String careTypeCode, boolean ended, boolean hasFirstEncounter,
		String multiPcpStatusCode)
	{
		boolean primaryCare = CareTypeValue.PRIMARY_CARE.getCode().equals(careTypeCode);
		// Example: a primary care assignment with a first encounter but a multi-PCP status other
		// than APPROVED is PENDING while open and CANCELED once ended.
		boolean orWasEverActive = hasFirstEncounter
			&& (multiPcpStatusCode == null || MultiPCPStatusType.APPROVED.getCode().equals(multiPcpStatusCode));
		// Teams that are not primary care ignore the encounter and the multi-PCP status.
		if (!primaryCare || orWasEverActive) {
			return ended ? PatientAssignmentStatusType.INACTIVE : PatientAssignmentStatusType.ACTIVE;
		}
		return ended ? PatientAssignmentStatusType.CANCELED : PatientAssignmentStatusType.PENDING;
	}
}
