/*
 * Maps one row granting a role to a user. It is the owning side of the user's roles, so a role is
 * added by saving a row with both setUser and setRole filled, and both columns are non-null.
 */
package gov.va.med.ciss.model.security;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A role held by a user.
 */
@Entity
@Table(name = "CISS_USER_ROLE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "CISS_USER_ROLE_ID"))
@JsonIncludeProperties({ "id", "role" })
public class UserRole extends AbstractPCMMPersistent<UserRole>
{
	private static final long serialVersionUID = 3113790283311424541L;

	private CISSUser user;
	private CISSRole role;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CISS_USER_ID", nullable = false)
	public CISSUser getUser()
	{
		return user;
	}

	public void setUser(CISSUser user)
	{
		this.user = user;
	}

	// Eager, so a loaded user's permissions can be read from role to permission without another
	// query.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CISS_ROLE_ID", nullable = false)
	public CISSRole getRole()
	{
		return role;
	}

	public void setRole(CISSRole role)
	{
		this.role = role;
	}
}
