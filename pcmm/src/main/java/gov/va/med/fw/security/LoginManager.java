package gov.va.med.fw.security;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Signs in the users that work without a person at the keyboard (scheduled jobs,
 * JMS message handlers): the current thread runs as that user from then on.
 */
@Component
public class LoginManager
{
	@Autowired
	private SecurityDAO securityDAO;

	/**
	 * Signs the current thread in as the user, without a password: the Spring Security
	 * context gets an authentication whose principal is the CISSUser and whose authorities
	 * are the permissions of the user's roles.
	 *
	 * @param userName the user name of a CISSUser
	 * @throws UsernameNotFoundException if there is no such user
	 */
	public void loginAnonymous(String userName)
	{
		// Only the user name is needed; no password is asked or checked.
		CISSUser user = securityDAO.getUserByName(userName);
		if (user == null)
		{
			throw new UsernameNotFoundException("No user named " + userName + " to sign in as");
		}
		// Built like the HTTP sign-in of SecurityConfig, so a job user gets the same authorities
		// as a person signed in with that name.
		List<GrantedAuthority> authorities = new ArrayList<>();
		for (String permission : user.getPermissionNames())
		{
			authorities.add(new SimpleGrantedAuthority(permission));
		}
		// A fresh context replaces the thread's. It stays with the thread until cleared, so on
		// pooled threads the caller must clear it, as the common-events listener does after each
		// message.
		SecurityContext context = SecurityContextHolder.createEmptyContext();
		// No credentials are kept; the three-argument token counts as authenticated.
		context.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, authorities));
		SecurityContextHolder.setContext(context);
	}
}
