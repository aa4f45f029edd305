package gov.va.med.pcmm.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;

/**
 * Turns on the {@code @PreAuthorize} checks of the controllers and services
 * (the authorities are the permissions of the signed-in user).
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class MethodSecurityConfig
{
}
