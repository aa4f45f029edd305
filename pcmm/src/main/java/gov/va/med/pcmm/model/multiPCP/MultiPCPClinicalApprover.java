package gov.va.med.pcmm.model.multiPCP;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.Staff;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * The clinician who approved or denied a multi-PCP request for a station: either a PCMM user with the
 * clinical approver role or a staff member of a primary care team. Kept in the approval's row.
 */
@Embeddable
@JsonIncludeProperties({ "approverType", "id", "displayName" })
public class MultiPCPClinicalApprover implements Serializable, Comparable<MultiPCPClinicalApprover>
{
	private static final long serialVersionUID = 4127334093526066829L;

	/**
	 * Whether the approver is a user or a staff member.
	 */
	public enum MultiPCPClinicalApproverType
	{
		CISS_USER,
		STAFF;
	}

	private MultiPCPClinicalApproverType approverType;
	private CISSUser user;
	private Staff staff;

	// For JPA. The public constructors pair the approver type with the one reference it goes with.
	protected MultiPCPClinicalApprover()
	{
	}

	public MultiPCPClinicalApprover(CISSUser user)
	{
		this.approverType = MultiPCPClinicalApproverType.CISS_USER;
		this.user = user;
	}

	public MultiPCPClinicalApprover(Staff staff)
	{
		this.approverType = MultiPCPClinicalApproverType.STAFF;
		this.staff = staff;
	}

	/**
	 * @return the id of the user or of the staff member
	 */
	@Transient
	public Long getId()
	{
		// Which reference counts follows approverType, and a null type falls through to staff.
		// getDisplayName decides the same way.
		if (approverType == MultiPCPClinicalApproverType.CISS_USER) {
			return user == null ? null : user.getId();
		}
		return staff == null ? null : staff.getId();
	}

	/**
	 * @return the approver's name, last name first
	 */
	@Transient
	public String getDisplayName()
	{
		if (approverType == MultiPCPClinicalApproverType.CISS_USER) {
			if (user == null) {
				return "";
			}
			// Missing name parts become empty, so a user with no names shows as a lone comma and
			// space. The middle name is appended only when not blank, giving "Family, Given M".
			String name = StringUtils.defaultString(user.getFamilyName()) + ", " + StringUtils.defaultString(user.getGivenName());
			return StringUtils.isBlank(user.getMiddleName()) ? name : name + " " + user.getMiddleName();
		}
		return staff == null ? "" : StringUtils.defaultString(staff.getDisplayNameLastFirst());
	}

	// Stored by enum name, so renaming a constant leaves rows already written unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "CLINICAL_APPROVER_TYPE", length = 20)
	public MultiPCPClinicalApproverType getApproverType()
	{
		return approverType;
	}

	protected void setApproverType(MultiPCPClinicalApproverType approverType)
	{
		this.approverType = approverType;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CLINICAL_APPROVER_USER_ID")
	public CISSUser getUser()
	{
		return user;
	}

	protected void setUser(CISSUser user)
	{
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CLINICAL_APPROVER_STAFF_ID")
	public Staff getStaff()
	{
		return staff;
	}

	protected void setStaff(Staff staff)
	{
		this.staff = staff;
	}

	/**
	 * Orders by name, then users before staff, then id.
	 */
	@Override
	public int compareTo(MultiPCPClinicalApprover o)
	{
		// Names are compared case-insensitively through toUpperCase, which uses the default
		// locale. getDisplayName never returns null, so this cannot fail on a missing name.
		return new CompareToBuilder()
			.append(getDisplayName().toUpperCase(), o.getDisplayName().toUpperCase())
			.append(approverType, o.approverType)
			.append(getId(), o.getId())
			.toComparison();
	}
}
