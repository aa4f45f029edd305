/*
 * Maps a row of PCMM.MULTI_PCP: a patient's request with its status, reasons, comments, source and
 * destination stations, and the list of per-station approvals it owns. The approvals are loaded
 * eagerly, with one subselect for all requests read by the same query, and ordered by id. They are
 * saved and deleted together with the request. getApprovalForStation searches that list by station
 * id, and compareTo sorts requests newest first.
 */
package gov.va.med.pcmm.model.multiPCP;

import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A multi-PCP (multi-PACT) request: a patient's primary care at a further station (the destination,
 * the station asking for it) while the patient has primary care elsewhere. Each station involved
 * approves or denies it through its MultiPCPApproval.
 */
@Entity
@Table(name = "MULTI_PCP", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "MULTI_PCP_ID"))
@JsonIncludeProperties({ "id", "status", "reason", "cancelReason", "comments", "cancelComments",
	"sourceInstitution", "destinationInstitution", "requestApprovedDate", "recordCreatedDate", "multiPCPApprovals" })
public class MultiPCP extends AbstractPCMMPersistentWithVersion<MultiPCP> implements Comparable<MultiPCP>
{
	private static final long serialVersionUID = -5383014934839932335L;

	private Patient patient;
	private MultiPCPStatus status;
	private MultiPCPStatusReason reason;
	private MultiPCPStatusReason cancelReason;
	private String comments;
	private String cancelComments;
	private Institution sourceInstitution;
	private Institution destinationInstitution;
	private ZonedDateTime requestApprovedDate;
	// The owning side is MultiPCPApproval.multiPCP. The field stays null until the getter first
	// runs and puts an empty list in it.
	private List<MultiPCPApproval> multiPCPApprovals;

	/**
	 * @return the approval request of the given station, or null if the station is not an approver
	 */
	@Transient
	public MultiPCPApproval getApprovalForStation(Institution station)
	{
		// Stations are matched by id, not by reference, because the caller's station and an
		// approval's station may be different instances of the same row. A station without an id
		// matches nothing.
		if (station == null || station.getId() == null) {
			return null;
		}
		for (MultiPCPApproval approval : getMultiPCPApprovals()) {
			Institution approvingStation = approval.getApprovingStation();
			// Approvals with no station are skipped, and the first match in list order wins. For
			// example, if approvals 5 and 7 are both for station 12, approval 5 is returned.
			if (approvingStation != null && station.getId().equals(approvingStation.getId())) {
				return approval;
			}
		}
		return null;
	}

	/**
	 * Orders the latest request first (by creation date, then id).
	 */
	@Override
	public int compareTo(MultiPCP o)
	{
		// The arguments are swapped so that the order is descending: a later creation date sorts
		// first, and on equal dates the higher id sorts first. CompareToBuilder ranks null below
		// any value, so with the swap a request with no creation date sorts last.
		return new CompareToBuilder()
			.append(o.getRecordCreatedDate(), getRecordCreatedDate())
			.append(o.getId(), getId())
			.toComparison();
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID", nullable = false)
	public Patient getPatient()
	{
		return patient;
	}

	public void setPatient(Patient patient)
	{
		this.patient = patient;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_MULTIPCP_STATUS_ID", nullable = false)
	public MultiPCPStatus getStatus()
	{
		return status;
	}

	public void setStatus(MultiPCPStatus status)
	{
		this.status = status;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_MULTIPCP_STATUS_REASON_ID")
	public MultiPCPStatusReason getReason()
	{
		return reason;
	}

	public void setReason(MultiPCPStatusReason reason)
	{
		this.reason = reason;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CANCEL_MULTIPCP_STATUS_REASON_ID")
	public MultiPCPStatusReason getCancelReason()
	{
		return cancelReason;
	}

	public void setCancelReason(MultiPCPStatusReason cancelReason)
	{
		this.cancelReason = cancelReason;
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

	@Column(name = "CANCEL_COMMENTS", length = 2000)
	public String getCancelComments()
	{
		return cancelComments;
	}

	public void setCancelComments(String cancelComments)
	{
		this.cancelComments = cancelComments;
	}

	/**
	 * @return the station where the request was entered
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "SOURCE_INSTITUTION_ID")
	public Institution getSourceInstitution()
	{
		return sourceInstitution;
	}

	public void setSourceInstitution(Institution sourceInstitution)
	{
		this.sourceInstitution = sourceInstitution;
	}

	/**
	 * @return the station that asks to give the patient primary care
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DESTINATION_INSTITUTION_ID", nullable = false)
	public Institution getDestinationInstitution()
	{
		return destinationInstitution;
	}

	public void setDestinationInstitution(Institution destinationInstitution)
	{
		this.destinationInstitution = destinationInstitution;
	}

	/**
	 * @return when the request was approved or denied as a whole
	 */
	@Column(name = "REQUEST_APPROVED_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getRequestApprovedDate()
	{
		return requestApprovedDate;
	}

	public void setRequestApprovedDate(ZonedDateTime requestApprovedDate)
	{
		this.requestApprovedDate = requestApprovedDate;
	}

	// Approvals added to this list are saved with the request through the cascade. Removing one
	// from the list deletes its row at flush because of orphanRemoval.
	@OneToMany(mappedBy = "multiPCP", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@Fetch(FetchMode.SUBSELECT)
	@OrderBy("id")
	public List<MultiPCPApproval> getMultiPCPApprovals()
	{
		// The list is created on first use so callers can iterate over it or add to it without a
		// null check. It is kept in the field, so later calls return the same list.
		if (multiPCPApprovals == null) {
			multiPCPApprovals = new ArrayList<>();
		}
		return multiPCPApprovals;
	}

	public void setMultiPCPApprovals(List<MultiPCPApproval> multiPCPApprovals)
	{
		this.multiPCPApprovals = multiPCPApprovals;
	}

	@Override
	public String toString()
	{
		return "MultiPCP[" + getId() + "]";
	}
}
