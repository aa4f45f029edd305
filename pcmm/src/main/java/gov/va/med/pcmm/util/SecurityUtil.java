package gov.va.med.pcmm.util;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.DutyStation;
import gov.va.med.ciss.model.security.UserRole;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.team.Team;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The signed-in user of the current thread (the principal of its Spring Security
 * authentication) and what that user may do: the authorities are the user's permissions
 * (for example "Update PC Team"), the roles those of the CISSUser.
 */
public final class SecurityUtil
{
	private SecurityUtil()
	{
	}

	/**
	 * @return the signed-in user, or null when the thread has none
	 */
	public static UserPrincipal<?> getCurrentUser()
	{
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A principal of another type, such as the plain string of an anonymous authentication,
		// counts as no user.
		if (authentication == null || !(authentication.getPrincipal() instanceof UserPrincipal))
		{
			return null;
		}
		return (UserPrincipal<?>) authentication.getPrincipal();
	}

	/**
	 * @return whether the signed-in user has the permission
	 */
	public static boolean hasPermission(String permission)
	{
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null)
		{
			return false;
		}
		for (GrantedAuthority authority : authentication.getAuthorities())
		{
			// The match on the authority name is exact and case-sensitive. permission must not be
			// null.
			if (permission.equals(authority.getAuthority()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the signed-in user holds at least one of the roles (by role name)
	 */
	public static boolean hasRole(String... roleNames)
	{
		UserPrincipal<?> user = getCurrentUser();
		// Only a CISSUser has roles, so null or any other principal holds none.
		if (!(user instanceof CISSUser))
		{
			return false;
		}
		List<String> names = Arrays.asList(roleNames);
		for (UserRole userRole : ((CISSUser) user).getRoles())
		{
			if (names.contains(userRole.getRole().getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds to the list each care type the signed-in user may not create teams of
	 * (those not in it already).
	 */
	public static void populateCareTypeExclusionListBasedOnUserPermissions(List<CareType.CareTypeValue> exclusionList)
	{
		for (CareType.CareTypeValue careType : CareType.CareTypeValue.values())
		{
			// The permission name is "Create " plus the subject, for example "Create PC Team".
			// Care types already in the list are not added twice.
			if (!exclusionList.contains(careType) && !hasPermission("Create " + teamPermissionSubject(careType)))
			{
				exclusionList.add(careType);
			}
		}
	}

	/**
	 * @return whether the signed-in user may not update teams of the team's care type
	 */
	public static boolean userEditsProhibitedBasedOnCareType(Team team)
	{
		// The team and its care type must not be null. The permission checked is "Update " plus
		// the subject, for example "Update MH Team".
		return !hasPermission("Update " + teamPermissionSubject(team.getCareType().getLookupType()));
	}

	/**
	 * @param user the user
	 * @param station the station
	 * @param sameThreeDigitStation whether a duty station of the same three-digit station
	 *            (the same VistA) counts too; otherwise only the station itself does
	 * @return whether the station is one of the user's duty stations
	 */
	public static boolean isUserAssignedToStation(CISSUser user, Institution station, boolean sameThreeDigitStation)
	{
		for (DutyStation dutyStation : user.getDutyStations())
		{
			VAFacility facility = dutyStation.getFacility();
			// An exact match by id is tried before the three-digit test.
			if (facility.getIdentifier().equals(station.getId()))
			{
				return true;
			}
			// The first three characters of the facility code are compared with the station's
			// sta3n, so code 500GA matches sta3n 500.
			if (sameThreeDigitStation
					&& StationsUtil.getThreeDigitStationNumber(facility.getCode()).equals(station.getSta3n()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the end of the name of the team permissions of the care type
	 *         ("Create PC Team", "Update MH Team", ...)
	 */
	private static String teamPermissionSubject(CareType.CareTypeValue careType)
	{
		// Both primary care types share the PC permissions. Any care type not named here,
		// including one added later, gets the Specialty Team permissions.
		switch (careType)
		{
			case PRIMARY_CARE:
			case PRIMARY_CARE_HBPC:
				return "PC Team";
			case MENTAL_HEALTH_TREATMENT:
				return "MH Team";
			case NON_VA_CARE:
				return "NVA Care Teams";
			default:
				return "Specialty Team";
		}
	}
}
