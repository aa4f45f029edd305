package gov.va.med.pcmm.persistence.impl;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.pagination.AbstractLimitHandler;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitHelper;
import org.hibernate.engine.spi.RowSelection;

/**
 * Hibernate dialect for H2 in MSSQLServer mode (the stand-in for SQL Server): H2Dialect, but row limits are
 * written "offset ? rows fetch next ? rows only" (as SQL Server 2012 does), since H2 refuses LIMIT in that mode.
 */
public class H2SqlServerModeDialect extends H2Dialect
{
	/**
	 * One stateless handler serves every query, so a single shared instance is enough.
	 */
	private static final LimitHandler LIMIT_HANDLER = new AbstractLimitHandler()
	{
		@Override
		public boolean supportsLimit()
		{
			return true;
		}

		@Override
		public String processSql(String sql, RowSelection selection)
		{
			// With a first row, the first ? binds the offset and the second the row count; without
			// one, only the count is bound.
			return sql + (LimitHelper.hasFirstRow(selection) ? " offset ? rows fetch next ? rows only" : " fetch first ? rows only");
		}
	};

	@Override
	public LimitHandler getLimitHandler()
	{
		return LIMIT_HANDLER;
	}
}
