package gov.va.med.pcmm.model.lookup;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.UserRole;

/**
 * The CISS roles that PCMM checks by name (the NAME of a CISS_ROLE row).
 */
public enum CISSRoleType
{
	/**
	 * These are compared exactly, case included, with each role's NAME, so they must match the
	 * stored names character for character.
	 */
	NATIONAL_ADMIN("National Admin"),
	BACKUP_NATIONAL_COORDINATOR("Backup National Coordinator"),
	VISN_COORDINATOR("VISN Coordinator"),
	TRAVELING_VETERAN_COORDINATOR("Traveling Veteran Coordinator"),
	TRAVELING_VETERAN_COORDINATOR_BACKUP("Traveling Veteran Coordinator Backup"),
	MULTI_PCP_CLINICAL_APPROVER("Multi-PCP Clinical Approver");

	private final String name;

	private CISSRoleType(String name)
	{
		this.name = name;
	}

	/**
	 * @return the role name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return whether the user holds this role
	 */
	public boolean isAssignedToUser(CISSUser user)
	{
		// No user, or a user without roles, holds no role.
		if (user == null || user.getRoles() == null) {
			return false;
		}
		for (UserRole userRole : user.getRoles()) {
			// Role links without a role are skipped rather than failing.
			if (userRole.getRole() != null && name.equals(userRole.getRole().getName())) {
				return true;
			}
		}
		return false;
	}
}
