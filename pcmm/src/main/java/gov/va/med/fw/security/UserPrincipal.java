package gov.va.med.fw.security;

import java.security.Principal;
import java.util.TimeZone;

/**
 * A signed-in user as the services see it: the principal of the Spring Security
 * authentication of the current thread (a CISSUser). Read it with
 * {@code SecurityUtil.getCurrentUser()}.
 *
 * @param <T> the class of the user object
 */
public interface UserPrincipal<T> extends Principal
{
	/**
	 * @return the user (sign-in) name
	 */
	@Override
	String getName();

	/**
	 * @return the time zone the user's dates are shown and entered in
	 */
	TimeZone getTimeZone();
}
