package gov.va.med.pcmm.config;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The PCMM persistence unit: the entities of all parts, and the name "pcmmEntityManagerFactory"
 * by which the DAOs and services ask for it.
 */
@Configuration
@EntityScan("gov.va.med")
public class PersistenceConfig
{
	/**
	 * Static, so the post-processor is made before this configuration's other beans.
	 */
	@Bean
	public static BeanFactoryPostProcessor pcmmEntityManagerFactoryAlias()
	{
		// Spring Boot's factory "entityManagerFactory" can also be looked up as
		// "pcmmEntityManagerFactory".
		return beanFactory -> beanFactory.registerAlias("entityManagerFactory", "pcmmEntityManagerFactory");
	}
}
