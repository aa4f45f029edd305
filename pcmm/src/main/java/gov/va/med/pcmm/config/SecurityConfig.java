/*
 * Builds the application's web security from two parts: a filter chain that requires an
 * authenticated user on every request and reads the credentials from an HTTP Basic header, and an
 * AuthenticationProvider that checks those credentials. Inside one transaction of the shared
 * TransactionTemplate, the provider loads the CISSUser, verifies the password and turns the user's
 * permission names into authorities. The resulting authentication has the same shape as the one
 * LoginManager sets for job users: a CISSUser principal, no credentials, and permissions as
 * authorities.
 */
package gov.va.med.pcmm.config;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stands in for the VA's single sign-on: HTTP Basic, the user name is looked up as a CISSUser
 * through SecurityDAO, the password checked against the user's stored BCrypt hash, and the permissions of the
 * user's roles become the Spring authorities. The principal is the CISSUser.
 */
@Configuration
public class SecurityConfig
{
	@Autowired
	private SecurityDAO securityDAO;

	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * BCrypt keeps the salt inside the stored hash, so matches needs only the typed password and
	 * the stored value; a stored value that isn't a BCrypt hash never matches.
	 */
	private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

	@Bean
	public SecurityFilterChain pcmmSecurityFilterChain(HttpSecurity http) throws Exception
	{
		http.csrf().disable()
			.authorizeRequests().anyRequest().authenticated()
			.and().httpBasic()
			.and().authenticationProvider(cissUserAuthenticationProvider());
		return http.build();
	}

	@Bean
	public AuthenticationProvider cissUserAuthenticationProvider()
	{
		return new AuthenticationProvider()
		{
			@Override
			public Authentication authenticate(Authentication authentication)
			{
				String name = authentication.getName();
				Object password = authentication.getCredentials();
				// The lookup, the checks and the walk over the permission names all run in one
				// transaction; the exception thrown inside it leaves execute and reaches the
				// caller.
				return transactionTemplate.execute(status -> {
					CISSUser user = securityDAO.getUserByName(name);
					// Every failure throws the same exception with the same text: an unknown name,
					// a disabled user, no password, or a hash that doesn't match. The null checks
					// come first, so isDisabled and toString are never called on null.
					if (user == null || user.isDisabled() || password == null || !passwordEncoder.matches(password.toString(), user.getPassword()))
					{
						throw new BadCredentialsException("Unknown user or wrong password");
					}
					List<GrantedAuthority> authorities = new ArrayList<>();
					for (String permission : user.getPermissionNames())
					{
						authorities.add(new SimpleGrantedAuthority(permission));
					}
					// The three-argument constructor marks the token as authenticated; credentials
					// are null, so the password is not kept in the security context, and a user
					// with no permissions gets an empty authority list.
					return new UsernamePasswordAuthenticationToken(user, null, authorities);
				});
			}

			@Override
			public boolean supports(Class<?> authentication)
			{
				return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
			}
		};
	}
}
