package gov.va.med.pcmm.util.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A {@link BeforeCommit} method runs just before its transaction commits, at once without
 * a transaction, and not at all when the transaction rolls back.
 */
class BeforeCommitAspectTest
{
	private final List<String> calls = new ArrayList<>();

	private final TransactionTemplate tx = new TransactionTemplate(
			new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:beforeCommitTest")));

	public static class Flagger
	{
		final List<String> calls;

		public Flagger(List<String> calls)
		{
			this.calls = calls;
		}

		@BeforeCommit
		public void flag(String what)
		{
			calls.add("flag " + what);
		}
	}

	private Flagger flagger()
	{
		AspectJProxyFactory factory = new AspectJProxyFactory(new Flagger(calls));
		factory.setProxyTargetClass(true);
		factory.addAspect(new BeforeCommitAspect());
		return factory.getProxy();
	}

	@Test
	void runsJustBeforeCommitInCallOrder()
	{
		Flagger flagger = flagger();
		tx.executeWithoutResult(status -> {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization()
			{
				@Override
				public void afterCommit()
				{
					calls.add("committed");
				}
			});
			flagger.flag("a");
			flagger.flag("b");
			calls.add("end of transaction body");
		});
		assertEquals(List.of("end of transaction body", "flag a", "flag b", "committed"), calls);
	}

	@Test
	void runsAtOnceWithoutTransactionAndNeverOnRollback()
	{
		Flagger flagger = flagger();
		flagger.flag("now");
		tx.executeWithoutResult(status -> {
			flagger.flag("rolled back");
			status.setRollbackOnly();
		});
		assertEquals(List.of("flag now"), calls);
	}
}
