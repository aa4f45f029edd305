package gov.va.med.pcmm.service.vistaUpdate;

import static gov.va.med.pcmm.service.vistaUpdate.StationTaskLimiter.LimitedTaskType.PROCESS_VISTA_PATIENT_EVENT;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Tasks of a type run at most up to the limit per station; a completed task makes room.
 */
class StationTaskLimiterTest
{
	private final StationTaskLimiter limiter = new StationTaskLimiter();

	@Test
	void limitsRunningTasksPerStation()
	{
		int limit = PROCESS_VISTA_PATIENT_EVENT.getMaxConcurrentTasksPerStation();
		StationTaskLimiter.StationTask first = null;
		for (int i = 0; i < limit; i++)
		{
			StationTaskLimiter.StationTask task = limiter.startTask("500", null, PROCESS_VISTA_PATIENT_EVENT);
			assertNotNull(task);
			first = first == null ? task : first;
		}
		assertNull(limiter.startTask("500", null, PROCESS_VISTA_PATIENT_EVENT));
		assertNotNull(limiter.startTask("600", null, PROCESS_VISTA_PATIENT_EVENT));

		limiter.taskCompleted(first);
		assertNotNull(limiter.startTask("500", null, PROCESS_VISTA_PATIENT_EVENT));
		assertNull(limiter.startTask("500", null, PROCESS_VISTA_PATIENT_EVENT));
	}

	@Test
	void givenLimitOverridesTheTypeLimit()
	{
		assertNotNull(limiter.startTask("500", 1, PROCESS_VISTA_PATIENT_EVENT));
		assertNull(limiter.startTask("500", 1, PROCESS_VISTA_PATIENT_EVENT));
	}
}
