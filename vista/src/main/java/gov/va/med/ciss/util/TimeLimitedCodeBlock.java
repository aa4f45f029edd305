package gov.va.med.ciss.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a piece of code with a time limit.
 */
public final class TimeLimitedCodeBlock
{

	private TimeLimitedCodeBlock()
	{
	}

	/**
	 * Runs the callable on its own thread and waits for it at most the time given.
	 * 
	 * @return what the callable returned
	 * @throws TimeoutException if it took longer; it is then interrupted
	 * @throws Exception what the callable threw
	 */
	public static <T> T runWithTimeout(Callable<T> callable, long timeout, TimeUnit timeUnit) throws Exception
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<T> future = executor.submit(callable);
		// shutdown only refuses new tasks; the submitted callable still runs, and the thread ends
		// once it finishes.
		executor.shutdown();
		try
		{
			return future.get(timeout, timeUnit);
		}
		catch (TimeoutException e)
		{
			// Interruption is the only stop, so a callable that ignores interrupts keeps running
			// after the timeout.
			future.cancel(true);
			throw e;
		}
		catch (ExecutionException e)
		{
			// Callable.call declares only Exception, so any other cause is treated as an Error.
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
			{
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}
}
