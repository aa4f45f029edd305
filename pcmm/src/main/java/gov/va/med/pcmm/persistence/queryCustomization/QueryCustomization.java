package gov.va.med.pcmm.persistence.queryCustomization;

import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.AssociationFieldType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a caller adds to a DAO query: the associations to fetch with the results (each fetched with a
 * left join fetch, optionally under a given alias that the order by can name), the first row and the
 * number of rows to return, and the order by clause.
 */
public class QueryCustomization<F extends AssociationFieldType>
{
	private final Integer firstResult;
	private Integer rowLimitation;
	private String orderBy;
	/**
	 * A LinkedHashMap keeps the order the fields were given, so the remaining fetch joins are
	 * appended in that order. A null value means no alias.
	 */
	private final Map<F, String> prefetchFields = new LinkedHashMap<>();
	/**
	 * Holds the paths ("alias.field") already joined in the query being built, so no association
	 * is fetched twice. It is cleared by queryBuilt.
	 */
	private final Set<String> joinedFields = new HashSet<>();

	@SafeVarargs
	public QueryCustomization(F... prefetchFields)
	{
		this(null, null, prefetchFields);
	}

	@SafeVarargs
	public QueryCustomization(Integer firstResult, Integer rowLimitation, F... prefetchFields)
	{
		this.firstResult = firstResult;
		this.rowLimitation = rowLimitation;
		if (prefetchFields != null) {
			for (F field : prefetchFields) {
				// A field listed twice is kept once, with no alias.
				this.prefetchFields.put(field, null);
			}
		}
	}

	/**
	 * Fetches the association under the given alias, so that the where and order by clauses can name it.
	 */
	public QueryCustomization<F> prefetchField(F field, String alias)
	{
		// Also replaces the alias of a field already given to the constructor; a new field is
		// added last.
		prefetchFields.put(field, alias);
		return this;
	}

	/**
	 * Appends a join that the query's where clause needs. If the association is also one to prefetch, this
	 * join fetches it.
	 *
	 * @param outer true for a left join (rows without the association are kept), false for an inner join
	 * @param alias alias of the entity that owns the association
	 * @param joinAlias alias of the joined association
	 */
	public void appendRequiredJoin(StringBuilder sb, boolean outer, String alias, F field, String joinAlias)
	{
		// Fetches only on the first join of this path, and only for a prefetch field. A repeated
		// required join of the same path stays a plain join. The joinAlias is used rather than any
		// alias given to prefetchField.
		boolean fetch = prefetchFields.containsKey(field) && joinedFields.add(alias + "." + field.getFieldName());
		sb.append(outer ? " left join " : " join ");
		if (fetch) {
			sb.append("fetch ");
		}
		sb.append(alias).append('.').append(field.getFieldName()).append(' ').append(joinAlias);
	}

	/**
	 * Appends a left join fetch for each association to prefetch that no required join has fetched yet.
	 */
	public void appendRemainingJoins(StringBuilder sb, String alias)
	{
		for (Map.Entry<F, String> entry : prefetchFields.entrySet()) {
			String path = alias + "." + entry.getKey().getFieldName();
			// Skips a path that a required join has already added under the same owner alias. A
			// required join under another owner alias does not count.
			if (joinedFields.add(path)) {
				sb.append(" left join fetch ").append(path);
				if (entry.getValue() != null) {
					sb.append(' ').append(entry.getValue());
				}
			}
		}
	}

	/**
	 * Forgets the joins appended so far, so that the customization can build the next query.
	 */
	public void queryBuilt()
	{
		joinedFields.clear();
	}

	public Integer getFirstResult()
	{
		return firstResult;
	}

	public Integer getRowLimitation()
	{
		return rowLimitation;
	}

	public void setRowLimitation(Integer rowLimitation)
	{
		this.rowLimitation = rowLimitation;
	}

	public String getOrderBy()
	{
		return orderBy;
	}

	public QueryCustomization<F> setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
		return this;
	}
}
