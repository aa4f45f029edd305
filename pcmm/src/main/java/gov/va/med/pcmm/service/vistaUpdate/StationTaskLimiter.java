package gov.va.med.pcmm.service.vistaUpdate;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Limits how many tasks of each {@link LimitedTaskType} run at once for one station
 * (so that, for example, a station's VistA is not sent more patient event work than it
 * can take). A caller asks {@link #startTask} before the work and, if it got a task,
 * hands it back to {@link #taskCompleted} when done.
 */
@Component
public class StationTaskLimiter
{
	private static final Logger log = LoggerFactory.getLogger(StationTaskLimiter.class);

	/** the kinds of limited tasks, each with the number that may run at once per station */
	public enum LimitedTaskType
	{
		/**
		 * At most two patient event tasks run per station, unless a caller passes its own limit.
		 */
		PROCESS_VISTA_PATIENT_EVENT(2);

		private final int maxConcurrentTasksPerStation;

		private LimitedTaskType(int maxConcurrentTasksPerStation)
		{
			this.maxConcurrentTasksPerStation = maxConcurrentTasksPerStation;
		}

		public int getMaxConcurrentTasksPerStation()
		{
			return maxConcurrentTasksPerStation;
		}
	}

	/** a task that was allowed to start */
	public static class StationTask
	{
		private final String stationNumber;
		private final LimitedTaskType taskType;

		StationTask(String stationNumber, LimitedTaskType taskType)
		{
			this.stationNumber = stationNumber;
			this.taskType = taskType;
		}

		public String getStationNumber()
		{
			return stationNumber;
		}

		public LimitedTaskType getTaskType()
		{
			return taskType;
		}
	}

	/** running tasks per station and type */
	private final Map<String, Map<LimitedTaskType, Integer>> runningTasks = new HashMap<>();

	/**
	 * Starts a task of the type for the station if fewer than the limit run for it.
	 *
	 * @param stationNumber the station the task works for
	 * @param maxConcurrentTasks the limit for this call; null for the limit of the task type
	 * @param taskType the kind of task
	 * @return the started task, or null if the limit is reached (the caller tries again later)
	 */
	public synchronized StationTask startTask(String stationNumber, Integer maxConcurrentTasks,
			LimitedTaskType taskType)
	{
		// A caller's limit overrides the type's. A limit of zero or less refuses every task.
		int limit = maxConcurrentTasks != null ? maxConcurrentTasks.intValue() : taskType.getMaxConcurrentTasksPerStation();
		Map<LimitedTaskType, Integer> stationTasks = runningTasks.computeIfAbsent(stationNumber,
				s -> new EnumMap<>(LimitedTaskType.class));
		int running = stationTasks.getOrDefault(taskType, 0);
		// The check and the increment happen under one lock, so two threads can't both take the
		// last place.
		if (running >= limit)
		{
			log.debug("Station {} already runs {} {} tasks; not starting another", stationNumber, running, taskType);
			return null;
		}
		stationTasks.put(taskType, running + 1);
		return new StationTask(stationNumber, taskType);
	}

	/**
	 * Ends a task started by {@link #startTask}, making room for another one.
	 */
	public synchronized void taskCompleted(StationTask task)
	{
		Map<LimitedTaskType, Integer> stationTasks = runningTasks.get(task.getStationNumber());
		// The task must come from startTask and be handed back once. A second call would count
		// down another task that is still running.
		int running = stationTasks.get(task.getTaskType()) - 1;
		if (running > 0)
		{
			stationTasks.put(task.getTaskType(), running);
		}
		else
		{
			// At zero the entry is removed, so getOrDefault reads 0 again. The station's inner map
			// stays, perhaps empty.
			stationTasks.remove(task.getTaskType());
		}
	}
}
