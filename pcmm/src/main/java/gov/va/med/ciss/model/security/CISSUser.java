/*
 * Maps a PCMM user and serves as the session's UserPrincipal. Roles, duty stations and admin
 * stations belong to their link rows (mappedBy user) and are each loaded eagerly with a separate
 * select; the station sets stay sorted by their compareTo. Permission names and the time zone are
 * derived on demand rather than stored. JSON is limited to identity and contact fields, so the
 * password hash, the disabled flag and the collections are left out.
 */
package gov.va.med.ciss.model.security;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.SortNatural;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A user of PCMM: name, contact details, roles, and the stations the user works at (duty stations)
 * and administers (admin stations). The roles, stations and permissions are loaded with the user, since
 * the signed-in user is kept for the whole session.
 */
@Entity
@Table(name = "CISS_USER", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "CISS_USER_ID"))
@JsonIncludeProperties({ "id", "name", "givenName", "middleName", "familyName", "email", "telephoneNumber" })
public class CISSUser extends AbstractPCMMPersistent<CISSUser> implements UserPrincipal<CISSUser>
{
	private static final long serialVersionUID = -7046211420331787286L;

	private String name;
	private String password;
	private String givenName;
	private String middleName;
	private String familyName;
	private String email;
	private String telephoneNumber;
	private boolean disabled;
	private String timeZoneId;
	private Set<UserRole> roles;
	private SortedSet<DutyStation> dutyStations;
	private SortedSet<AdminStation> adminStations;

	/**
	 * @return the names of all permissions granted by the user's roles
	 */
	@Transient
	public Set<String> getPermissionNames()
	{
		// A TreeSet both sorts the names and drops repeats, so a permission granted by two roles
		// appears once: roles giving {"Read Team","Edit Team"} and {"Read Team"} yield ["Edit
		// Team","Read Team"].
		Set<String> names = new TreeSet<>();
		// Walks each link row to its role and then to the role's permissions; all of these are
		// eager, so they are already loaded with the user, and a user with no roles gets an empty
		// set.
		for (UserRole userRole : getRoles()) {
			for (CISSPermission permission : userRole.getRole().getPermissions()) {
				names.add(permission.getName());
			}
		}
		return names;
	}

	/**
	 * @return the user's time zone; the server's when the user has none
	 */
	@Override
	@Transient
	public TimeZone getTimeZone()
	{
		// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a misspelt
		// stored id gives GMT rather than an error.
		return getTimeZoneId() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(getTimeZoneId());
	}

	/**
	 * @return the user (sign-in) name
	 */
	@Override
	@Column(name = "USER_NAME", length = 100, nullable = false, unique = true)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the BCrypt hash of the password, which the sign-in stand-in checks
	 */
	@Column(name = "PASSWORD", length = 100)
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	@Column(name = "GIVEN_NAME", length = 100)
	public String getGivenName()
	{
		return givenName;
	}

	public void setGivenName(String givenName)
	{
		this.givenName = givenName;
	}

	@Column(name = "MIDDLE_NAME", length = 100)
	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	@Column(name = "FAMILY_NAME", length = 100)
	public String getFamilyName()
	{
		return familyName;
	}

	public void setFamilyName(String familyName)
	{
		this.familyName = familyName;
	}

	@Column(name = "EMAIL_ADDRESS", length = 200)
	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	@Column(name = "TELEPHONE_NUMBER", length = 50)
	public String getTelephoneNumber()
	{
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber)
	{
		this.telephoneNumber = telephoneNumber;
	}

	// Primitive and non-null in the mapping, so a new user is enabled (false) until this is set.
	@Column(name = "DISABLED_IND", nullable = false)
	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * @return the id of the user's time zone (for example "America/New_York")
	 */
	@Column(name = "TIME_ZONE", length = 50)
	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
	}

	// This is the inverse side: rows are written through UserRole.setUser, so adding to this set
	// alone does not persist a role. FetchMode.SELECT loads each eager collection in its own query
	// rather than joining all three collections together.
	@OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	public Set<UserRole> getRoles()
	{
		if (roles == null) {
			roles = new HashSet<>();
		}
		return roles;
	}

	public void setRoles(Set<UserRole> roles)
	{
		this.roles = roles;
	}

	// Kept in DutyStation.compareTo order, so which station comes first depends on that ordering;
	// changing compareTo changes it.
	@OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@SortNatural
	public SortedSet<DutyStation> getDutyStations()
	{
		if (dutyStations == null) {
			// The TreeSet uses the same compareTo, so two unsaved stations for one facility count
			// as one.
			dutyStations = new TreeSet<>();
		}
		return dutyStations;
	}

	public void setDutyStations(SortedSet<DutyStation> dutyStations)
	{
		this.dutyStations = dutyStations;
	}

	@OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@SortNatural
	public SortedSet<AdminStation> getAdminStations()
	{
		if (adminStations == null) {
			adminStations = new TreeSet<>();
		}
		return adminStations;
	}

	public void setAdminStations(SortedSet<AdminStation> adminStations)
	{
		this.adminStations = adminStations;
	}

	@Override
	public String toString()
	{
		return "CISSUser[" + getName() + "]";
	}
}
