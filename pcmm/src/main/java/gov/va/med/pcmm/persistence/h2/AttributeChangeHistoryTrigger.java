package gov.va.med.pcmm.persistence.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Objects;

/**
 * Writes the change history of a table (AFTER UPDATE ... FOR EACH ROW): when any of the tracked columns
 * changes, one history row with the row's id, the time, the user who made the change (RECORD_MODIFIED_BY),
 * and each tracked column's value before (PREVIOUS_column) and after (NEXT_column). Created at start by data.sql.
 */
public abstract class AttributeChangeHistoryTrigger extends AbstractRowTrigger
{
	private final String historyTable;
	private final String idColumn;
	private final String[] trackedColumns;

	protected AttributeChangeHistoryTrigger(String historyTable, String idColumn, String... trackedColumns)
	{
		this.historyTable = historyTable;
		this.idColumn = idColumn;
		this.trackedColumns = trackedColumns;
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
	{
		// Inserts and deletes pass a null row, so only updates are recorded.
		if (oldRow == null || newRow == null) {
			return;
		}
		boolean changed = false;
		for (String c : trackedColumns) {
			// Objects.equals treats two nulls as unchanged, and null against a value as changed.
			if (!Objects.equals(oldRow[column(c)], newRow[column(c)])) {
				changed = true;
			}
		}
		if (!changed) {
			return;
		}

		// The columns and the placeholders are built in the same order as the values bound below.
		// Each tracked column C needs PREVIOUS_C and NEXT_C in the history table.
		StringBuilder cols = new StringBuilder(idColumn).append(", DATE_CHANGED, CHANGE_BY");
		StringBuilder marks = new StringBuilder("?, ?, ?");
		for (String c : trackedColumns) {
			cols.append(", PREVIOUS_").append(c).append(", NEXT_").append(c);
			marks.append(", ?, ?");
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into " + historyTable + " (" + cols + ") values (" + marks + ")")) {
			int i = 1;
			ps.setObject(i++, newRow[column(idColumn)]);
			// The change time comes from the JVM's clock, not the database's.
			ps.setTimestamp(i++, Timestamp.from(Instant.now()));
			// Every tracked table must have RECORD_MODIFIED_BY, or column() throws.
			ps.setObject(i++, newRow[column("RECORD_MODIFIED_BY")]);
			for (String c : trackedColumns) {
				ps.setObject(i++, oldRow[column(c)]);
				ps.setObject(i++, newRow[column(c)]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Change history of PCMM.TEAM into PCMM.TEAM_ATTRIBUTE_CHANGE_HISTORY (TeamAttributeChangeHistory).
	 */
	public static class TeamHistory extends AttributeChangeHistoryTrigger
	{
		public TeamHistory()
		{
			// The first name after the history table is the id column, and the rest are tracked.
			super("PCMM.TEAM_ATTRIBUTE_CHANGE_HISTORY", "TEAM_ID", "TEAM_NAME", "PCM_STD_TEAM_CARE_TYPE_ID", "PCM_STD_TEAM_FOCUS_ID",
				"TEAM_CLOSED_IND", "ADJUSTED_OVERRIDE_CAPACITY", "MODELED_CAPACITY");
		}
	}

	/**
	 * Change history of PCMM.TEAM_POSITION into PCMM.TEAM_POSITION_ATTRIBUTE_CHANGE_HISTORY (PositionAttributeChangeHistory).
	 */
	public static class PositionHistory extends AttributeChangeHistoryTrigger
	{
		public PositionHistory()
		{
			super("PCMM.TEAM_POSITION_ATTRIBUTE_CHANGE_HISTORY", "TEAM_POSITION_ID", "PCM_STD_TEAM_ROLE_ID", "POSITION_DESCRIPTION",
				"PRIMARY_TEAM_CONTACT_IND", "PATIENT_ALLOWED_CAPACITY", "ALLOW_OVERRIDE_IND");
		}
	}
}
