package gov.va.med.pcmm.model.multiPCP;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One station's vote on a multi-PCP request: the requesting station and each station where the patient
 * has an active primary care assignment. Undecided while approved is null.
 */
@Entity
@Table(name = "MULTI_PCP_APPROVAL", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "MULTI_PCP_APPROVAL_ID"))
@JsonIncludeProperties({ "id", "approvingStation", "approved", "approvalDecisionDate", "comments",
	"travelingVeteranCoordinator", "clinicalApprover", "recordCreatedDate" })
public class MultiPCPApproval extends AbstractPCMMPersistentWithVersion<MultiPCPApproval>
{
	private static final long serialVersionUID = -1181209546640646452L;

	private MultiPCP multiPCP;
	private Institution approvingStation;
	private PatientAssignment patientAssignment;
	private Boolean approved;
	private ZonedDateTime approvalDecisionDate;
	private String comments;
	private CISSUser travelingVeteranCoordinator;
	private MultiPCPClinicalApprover clinicalApprover;

	// For JPA, which needs a no-argument constructor. Application code uses the three-argument
	// one.
	protected MultiPCPApproval()
	{
	}

	/**
	 * @param multiPCP the request
	 * @param approvingStation the station that is to approve it
	 * @param patientAssignment the station's active primary care assignment of the patient, if the
	 * station is an approver because of it
	 */
	public MultiPCPApproval(MultiPCP multiPCP, Institution approvingStation, PatientAssignment patientAssignment)
	{
		// Only these three are set. The decision, its date, the coordinator and the clinical
		// approver stay null, so a new approval is undecided.
		this.multiPCP = multiPCP;
		this.approvingStation = approvingStation;
		this.patientAssignment = patientAssignment;
	}

	/**
	 * @return true if approved, false if denied, null while undecided
	 */
	@Transient
	@JsonProperty("approved")
	public Boolean isApproved()
	{
		return approved;
	}

	public void setApproved(Boolean approved)
	{
		this.approved = approved;
	}

	// This protected pair and the transient isApproved read and write the same field. The
	// JavaBeans is-prefix applies only to primitive boolean, so the column is mapped through
	// get/set and the JSON name is given explicitly. A null column value means undecided.
	@Column(name = "APPROVED_IND")
	protected Boolean getApprovedIndicator()
	{
		return approved;
	}

	protected void setApprovedIndicator(Boolean approved)
	{
		this.approved = approved;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "MULTI_PCP_ID", nullable = false)
	public MultiPCP getMultiPCP()
	{
		return multiPCP;
	}

	public void setMultiPCP(MultiPCP multiPCP)
	{
		this.multiPCP = multiPCP;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "APPROVING_INSTITUTION_ID", nullable = false)
	public Institution getApprovingStation()
	{
		return approvingStation;
	}

	public void setApprovingStation(Institution approvingStation)
	{
		this.approvingStation = approvingStation;
	}

	/**
	 * @return the active primary care assignment that made the station an approver, if any
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_PATIENT_ASSIGN_ID")
	public PatientAssignment getPatientAssignment()
	{
		return patientAssignment;
	}

	public void setPatientAssignment(PatientAssignment patientAssignment)
	{
		this.patientAssignment = patientAssignment;
	}

	@Column(name = "APPROVAL_DECISION_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getApprovalDecisionDate()
	{
		return approvalDecisionDate;
	}

	public void setApprovalDecisionDate(ZonedDateTime approvalDecisionDate)
	{
		this.approvalDecisionDate = approvalDecisionDate;
	}

	@Column(name = "COMMENTS", length = 2000)
	public String getComments()
	{
		return comments;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
	}

	/**
	 * @return the coordinator who recorded the decision
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TVC_CISS_USER_ID")
	public CISSUser getTravelingVeteranCoordinator()
	{
		return travelingVeteranCoordinator;
	}

	public void setTravelingVeteranCoordinator(CISSUser travelingVeteranCoordinator)
	{
		this.travelingVeteranCoordinator = travelingVeteranCoordinator;
	}

	// Embedded, so its type, user and staff columns sit in this row. When all of them are null,
	// Hibernate reads the clinical approver back as null.
	@Embedded
	public MultiPCPClinicalApprover getClinicalApprover()
	{
		return clinicalApprover;
	}

	public void setClinicalApprover(MultiPCPClinicalApprover clinicalApprover)
	{
		this.clinicalApprover = clinicalApprover;
	}

	@Override
	public String toString()
	{
		// Guards a null station so an approval can be printed before its station is set.
		return "MultiPCPApproval[" + getId() + ", stationId=" + (approvingStation == null ? null : approvingStation.getId())
			+ ", approved=" + approved + "]";
	}
}
