package gov.va.med.pcmm.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executors that the {@code @Async} methods of the background jobs run on.
 * A job's station-level task and the per-item tasks it waits for run on different
 * executors, or on one with enough threads for both.
 */
@Configuration
public class AsyncConfig
{
	/** the auto-inactivation of a station and the per-assignment tasks it waits for */
	@Bean
	public ThreadPoolTaskExecutor patientAutoInactivationTaskExecutor()
	{
		// Station tasks and the per-assignment tasks they wait for share these 8 threads: if all 8
		// hold waiting station tasks, no thread is left for their items.
		return executor("pcmm-autoinactivation-", 8);
	}

	/** the CPRS header sync of one patient */
	@Bean
	public ThreadPoolTaskExecutor cprsHeaderSyncTaskExecutor()
	{
		return executor("pcmm-cprs-patient-", 4);
	}

	/** the CPRS header sync of one station */
	@Bean
	public ThreadPoolTaskExecutor cprsSiteHeaderSyncTaskExecutor()
	{
		return executor("pcmm-cprs-station-", 2);
	}

	/** the validation of one team */
	@Bean
	public ThreadPoolTaskExecutor teamValidationTaskExecutor()
	{
		return executor("pcmm-teamvalidation-", 2);
	}

	/** the escalation of one Multi-PCP approval */
	@Bean
	public ThreadPoolTaskExecutor multiPcpApprovalEscalationTaskExecutor()
	{
		return executor("pcmm-mpcp-escalation-", 2);
	}

	/**
	 * Core and max sizes are equal, so the pool is fixed. The default queue is unbounded: extra
	 * tasks wait instead of being rejected, and the pool never grows past core.
	 */
	private static ThreadPoolTaskExecutor executor(String threadNamePrefix, int threads)
	{
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setThreadNamePrefix(threadNamePrefix);
		executor.setCorePoolSize(threads);
		executor.setMaxPoolSize(threads);
		return executor;
	}
}
