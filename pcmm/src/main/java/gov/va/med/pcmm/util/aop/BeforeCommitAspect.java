package gov.va.med.pcmm.util.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs each call of a {@link BeforeCommit} method just before the transaction in which
 * it was made commits, through a synchronization registered with
 * {@link TransactionSynchronizationManager}. The calls of one transaction run in the order
 * they were made. A call made outside a transaction runs at once. If the transaction
 * rolls back, the calls never run.
 */
@Aspect
@Component
public class BeforeCommitAspect
{
	private static final Logger log = LoggerFactory.getLogger(BeforeCommitAspect.class);

	@Around("@annotation(gov.va.med.pcmm.util.aop.BeforeCommit)")
	public Object runBeforeCommit(final ProceedingJoinPoint joinPoint) throws Throwable
	{
		// registerSynchronization throws when no synchronization is active. In that case the call
		// runs at once and its result is returned.
		if (!TransactionSynchronizationManager.isSynchronizationActive())
		{
			return joinPoint.proceed();
		}
		log.debug("Putting off {} until the transaction commits", joinPoint.getSignature());
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization()
		{
			@Override
			public void beforeCommit(boolean readOnly)
			{
				try
				{
					joinPoint.proceed();
				}
				catch (RuntimeException | Error e)
				{
					// Unchecked exceptions pass through as they are. Thrown from beforeCommit,
					// they make the commit fail and the transaction roll back.
					throw e;
				}
				catch (Throwable t)
				{
					// beforeCommit cannot throw checked exceptions, so they are wrapped.
					throw new IllegalStateException("The call of " + joinPoint.getSignature()
							+ " put off until commit failed", t);
				}
			}
		});
		// The caller always gets null here, which is why the annotation is meant for void methods.
		return null;
	}
}
