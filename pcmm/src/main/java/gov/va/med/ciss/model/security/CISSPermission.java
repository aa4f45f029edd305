/*
 * Maps a permission row; CISSUser.getPermissionNames collects these names through the user's
 * roles. Only id, name and description go to JSON.
 */
package gov.va.med.ciss.model.security;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A permission that a role grants. Its name is the authority that the controllers check
 * (for example "Read Team").
 */
@Entity
@Table(name = "CISS_PERMISSION", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "CISS_PERMISSION_ID"))
@JsonIncludeProperties({ "id", "name", "description" })
public class CISSPermission extends AbstractPCMMPersistent<CISSPermission>
{
	private static final long serialVersionUID = 6016455946262655236L;

	private String name;
	private String description;

	// The mapping declares the name unique, non-null and at most 100 characters; renaming a
	// permission changes the authority string that checks are compared against.
	@Column(name = "NAME", length = 100, nullable = false, unique = true)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return "CISSPermission[" + getName() + "]";
	}
}
