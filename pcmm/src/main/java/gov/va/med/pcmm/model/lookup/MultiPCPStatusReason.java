/*
 * Maps the PCM_STD_MULTIPCP_STATUS_REASON table to a JPA entity tied by code to seven reason
 * constants. Each row is also linked to the MultiPCPStatus it is given for and flagged for whether
 * it may be chosen by hand. The status link is the owning side of MultiPCPStatus.getReasons, so
 * setting it, not adding to that set, is what writes the foreign key.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reason of a multi-PCP request for its status (why requested, why canceled).
 */
@Entity
@Table(name = "PCM_STD_MULTIPCP_STATUS_REASON", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_MULTIPCP_STATUS_REASON_ID"))
public class MultiPCPStatusReason extends AbstractActiveLookup<MultiPCPStatusReason, MultiPCPStatusReason.MultiPCPStatusReasonType>
{
	private static final long serialVersionUID = 198263886746484247L;

	/**
	 * The codes of the PCM_STD_MULTIPCP_STATUS_REASON table.
	 */
	public enum MultiPCPStatusReasonType implements LookupType
	{
		PERMANENT_RELOCATION("PR"),
		SEASONAL_RESIDENCE("SR"),
		PATIENT_WITHDREW_REQUEST("WD"),
		DECEASED("DEC"),
		AUTO_CANCELED_PATIENT_IDENTITY_ISSUE("ACPI"),
		AUTO_CANCELED_PATIENT_RELOCATION_COMPLETION("ACRC"),
		AUTO_CANCELED_PATIENT_UNASSIGNMENT_PENDING_TEAM("ACUP");

		private final String code;

		private MultiPCPStatusReasonType(String code)
		{
			this.code = code;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	@Override
	protected Class<MultiPCPStatusReasonType> lookupTypeClass()
	{
		return MultiPCPStatusReasonType.class;
	}

	/**
	 * The join column has no nullable=false, so a reason row may exist with no status and this
	 * field may then be null.
	 */
	private MultiPCPStatus status;
	/**
	 * Stored as a Y or N character through Hibernate's yes_no type in a non-nullable column. A new
	 * instance whose flag is never set is therefore written as false.
	 */
	private boolean manuallyAssignable;

	/**
	 * @return the status this reason is given for
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_MULTIPCP_STATUS_ID")
	@JsonIgnore
	public MultiPCPStatus getStatus()
	{
		return status;
	}

	public void setStatus(MultiPCPStatus status)
	{
		this.status = status;
	}

	/**
	 * @return whether a user may choose this reason (the others are set by the program)
	 */
	@Column(name = "MANUALLY_ASSIGNABLE_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isManuallyAssignable()
	{
		return manuallyAssignable;
	}

	public void setManuallyAssignable(boolean manuallyAssignable)
	{
		this.manuallyAssignable = manuallyAssignable;
	}
}
