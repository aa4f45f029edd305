package gov.va.med.pcmm.persistence.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.h2.api.Trigger;

/**
 * Base of the H2 row triggers that stand in for the database-side logic of the PCMM schema on SQL Server:
 * finds the positions of the table's columns in the row arrays H2 passes, and runs one-value queries.
 */
public abstract class AbstractRowTrigger implements Trigger
{
	private final Map<String, Integer> columnIndexes = new HashMap<>();

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
	{
		// The false condition returns no rows, so only the column metadata is read. Its column
		// order matches the row arrays H2 passes to fire.
		try (Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select * from " + schemaName + "." + tableName + " where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Names are stored upper-cased, so column() must be called with upper-case names.
				// Indexes are zero-based, as in the row arrays.
				columnIndexes.put(md.getColumnName(i).toUpperCase(), i - 1);
			}
		}
	}

	/**
	 * @return the index of the column in the row arrays
	 */
	protected int column(String name)
	{
		Integer index = columnIndexes.get(name);
		// A misspelled or dropped column fails here rather than reading the wrong slot.
		if (index == null) {
			throw new IllegalStateException("Trigger " + getClass().getSimpleName() + ": no column " + name);
		}
		return index;
	}

	/**
	 * @return the first column of the first row the query returns, or null
	 */
	protected static Object queryValue(Connection conn, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Any further rows or columns are ignored.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public void remove()
	{
	}
}
