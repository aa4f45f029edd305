/*
 * Maps a role and, through the CISS_ROLE_PERMISSION join table, the permissions it grants.
 * Permissions load eagerly with the role, so CISSUser.getPermissionNames can walk from user to
 * role to permission once the user is loaded. JSON carries only id, name and description and
 * leaves the permissions out.
 */
package gov.va.med.ciss.model.security;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A CISS role (its name is one of the CISSRoleType names) and the permissions it grants.
 */
@Entity
@Table(name = "CISS_ROLE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "CISS_ROLE_ID"))
@JsonIncludeProperties({ "id", "name", "description" })
public class CISSRole extends AbstractPCMMPersistent<CISSRole>
{
	private static final long serialVersionUID = -1520539262966420180L;

	private String name;
	private String description;
	private Set<CISSPermission> permissions;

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

	// This is the owning side of the many-to-many (there is no mappedBy), so adding to or removing
	// from this set is what changes rows in the join table.
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "CISS_ROLE_PERMISSION", schema = "PCMM",
		joinColumns = @JoinColumn(name = "CISS_ROLE_ID"),
		inverseJoinColumns = @JoinColumn(name = "CISS_PERMISSION_ID"))
	public Set<CISSPermission> getPermissions()
	{
		// Created on the first get so callers can add without a null check; a set, or null, passed
		// to setPermissions replaces it.
		if (permissions == null) {
			permissions = new HashSet<>();
		}
		return permissions;
	}

	public void setPermissions(Set<CISSPermission> permissions)
	{
		this.permissions = permissions;
	}

	@Override
	public String toString()
	{
		return "CISSRole[" + getName() + "]";
	}
}
