package gov.va.med.pcmm.persistence.h2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.resource.jdbc.spi.StatementInspector;

/**
 * Part of the SQL Server stand-in (H2 in MSSQLServer mode): rewrites the T-SQL forms that H2 lacks before a
 * statement is prepared, and passes every other statement through unchanged. In a SELECT list (between a SELECT
 * and its FROM at the same depth of parentheses) an item "alias = expression" becomes "expression AS alias";
 * IIF( becomes H2's CASEWHEN(; GETUTCDATE() becomes the current UTC date-time; a column or alias named rowNum is
 * quoted, since H2 reads the bare word as its ROWNUM pseudo-column even where NON_KEYWORDS lists it. An UPDATE's
 * SET and the WHERE and ON conditions are left as they are.
 */
public class TSqlStatementInspector implements StatementInspector
{
	private static final long serialVersionUID = 1L;

	private static final String UTC_NOW = "CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)";

	/** the start of a SELECT list item "alias = expression", up to the expression */
	private static final Pattern ALIAS_ASSIGNMENT = Pattern.compile("^\\s*([A-Za-z_]\\w*)\\s*=(?!=)\\s*");

	/** a replacement of the characters from start to end */
	private static final class Edit
	{
		final int start;
		final int end;
		final String text;

		Edit(int start, int end, String text)
		{
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	@Override
	public String inspect(String sql)
	{
		List<Edit> edits = new ArrayList<>();
		// the SELECT lists being read: the depth of parentheses of their SELECT, and where their current item starts
		Deque<int[]> selectLists = new ArrayDeque<>();
		int depth = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			// Quoted strings and bracketed identifiers are skipped whole, so words inside them are
			// never rewritten. An unclosed quote skips to the end.
			if (c == '\'' || c == '"' || c == '[') {
				int close = sql.indexOf(c == '[' ? ']' : c, i + 1);
				i = close < 0 ? sql.length() : close + 1;
				continue;
			}
			if (Character.isLetter(c) || c == '_') {
				int end = i;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				String word = sql.substring(i, end);
				if (word.equalsIgnoreCase("SELECT")) {
					// Records the SELECT's depth, and the index just after SELECT as the start of
					// its first item.
					selectLists.push(new int[] { depth, end });
				} else if (word.equalsIgnoreCase("FROM") && !selectLists.isEmpty() && selectLists.peek()[0] == depth) {
					endItem(sql, selectLists.pop()[1], i, edits);
				} else if (word.equalsIgnoreCase("ROWNUM") && !sql.startsWith("(", end)) {
					edits.add(new Edit(i, end, "\"ROWNUM\""));
				} else if (word.equalsIgnoreCase("IIF") && sql.startsWith("(", end)) {
					edits.add(new Edit(i, end, "CASEWHEN"));
				} else if (word.equalsIgnoreCase("GETUTCDATE") && sql.startsWith("()", end)) {
					end += 2;
					edits.add(new Edit(i, end, UTC_NOW));
				}
				i = end;
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				// A closing parenthesis ends every list opened at this depth, e.g. "(select 1)",
				// which has no FROM.
				while (!selectLists.isEmpty() && selectLists.peek()[0] == depth) {
					endItem(sql, selectLists.pop()[1], i, edits);
				}
				depth--;
			} else if (c == ',' && !selectLists.isEmpty() && selectLists.peek()[0] == depth) {
				// Commas inside function arguments are deeper, so they don't split items.
				endItem(sql, selectLists.peek()[1], i, edits);
				selectLists.peek()[1] = i + 1;
			}
			i++;
		}
		// Lists still open at the end, such as a SELECT without FROM, end at the end of the
		// statement.
		while (!selectLists.isEmpty()) {
			endItem(sql, selectLists.pop()[1], sql.length(), edits);
		}
		if (edits.isEmpty()) {
			return sql;
		}
		// Applied from the last start backwards, so the offsets of earlier edits stay valid.
		edits.sort(Comparator.comparingInt((Edit e) -> e.start).reversed());
		StringBuilder rewritten = new StringBuilder(sql);
		for (Edit e : edits) {
			rewritten.replace(e.start, e.end, e.text);
		}
		return rewritten.toString();
	}

	/**
	 * Turns the SELECT list item from start to end into "expression AS alias" when it is "alias = expression".
	 */
	private static void endItem(String sql, int start, int end, List<Edit> edits)
	{
		Matcher m = ALIAS_ASSIGNMENT.matcher(sql).region(start, end);
		if (!m.lookingAt()) {
			return;
		}
		int expressionEnd = end;
		// Trailing whitespace stays after the inserted alias: "a = x + 1 ," becomes "x + 1 AS a
		// ,".
		while (expressionEnd > m.end() && Character.isWhitespace(sql.charAt(expressionEnd - 1))) {
			expressionEnd--;
		}
		// the alias's own rowNum quoting gives way to the alias removal, and moves to the alias
		edits.removeIf(e -> e.start == m.start(1));
		// Removes "alias = " together with the spaces before the expression.
		edits.add(new Edit(m.start(1), m.end(), ""));
		edits.add(new Edit(expressionEnd, expressionEnd, " AS " + (m.group(1).equalsIgnoreCase("ROWNUM") ? "\"ROWNUM\"" : m.group(1))));
	}
}
