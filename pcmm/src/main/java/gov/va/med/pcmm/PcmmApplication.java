package gov.va.med.pcmm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts PCMM: the Spring Boot application of part pcmm, scanning all of gov.va.med.
 */
@SpringBootApplication(scanBasePackages = "gov.va.med")
@EnableScheduling
@EnableAsync
public class PcmmApplication
{
	public static void main(String[] args)
	{
		SpringApplication.run(PcmmApplication.class, args);
	}
}
