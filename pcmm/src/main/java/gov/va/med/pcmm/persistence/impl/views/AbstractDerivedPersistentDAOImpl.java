package gov.va.med.pcmm.persistence.impl.views;

import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base of the PCMM DAOs: the entity manager of the PCMM persistence unit and the building of HQL queries
 * from where clause items, parameters and a QueryCustomization. The DAOs of the read-only derived
 * entities (database views) extend it directly.
 */
public abstract class AbstractDerivedPersistentDAOImpl
{
	private static final Logger log = Logger.getLogger(AbstractDerivedPersistentDAOImpl.class);

	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	protected EntityManager em;

	/**
	 * When set, queries test open interval ends with "is null" instead of calling COALESCE.
	 */
	@Value("${persistence.noFunctionCalls:false}")
	protected boolean noFunctionCalls;

	/**
	 * @return an HQL query
	 */
	protected Query query(String hql)
	{
		return em.createQuery(hql);
	}

	/**
	 * Completes the HQL statement begun in sb (a select, or an update or delete) and makes the query: the
	 * where clause items joined with "and", the group by, the order by of the customization; binds the
	 * parameters and applies the first result and row limitation of the customization.
	 */
	@SuppressWarnings("rawtypes")
	protected Query constructQuery(EntityManager em, StringBuilder sb, List<String> whereClauseItems, Map<String, Object> params, String groupBy,
		QueryCustomization... customization)
	{
		// Only the first customization is used and any further ones are ignored. With none, the
		// query gets no order by, no paging and no join reset.
		QueryCustomization c = ArrayUtils.isEmpty(customization) ? null : customization[0];
		for (int i = 0; i < whereClauseItems.size(); i++) {
			// Each item is wrapped in parentheses so an item holding "or" cannot bind with its
			// neighbours. For example, items "a or b" and "c" give " where (a or b) and (c)". An
			// empty list adds no where clause.
			sb.append(i == 0 ? " where (" : " and (").append(whereClauseItems.get(i)).append(')');
		}
		if (groupBy != null) {
			sb.append(" group by ").append(groupBy);
		}
		if (c != null && c.getOrderBy() != null) {
			sb.append(" order by ").append(c.getOrderBy());
		}
		if (log.isDebugEnabled()) {
			log.debug("Query: " + sb);
		}
		// The order by, when given, comes after the group by, as HQL requires.
		Query q = em.createQuery(sb.toString());
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				q.setParameter(param.getKey(), param.getValue());
			}
		}
		if (c != null) {
			if (c.getFirstResult() != null) {
				q.setFirstResult(c.getFirstResult());
			}
			if (c.getRowLimitation() != null) {
				q.setMaxResults(c.getRowLimitation());
			}
			// Clears the record of joined paths so the same customization can build another query.
			// Without this, its prefetches would be skipped as already joined.
			c.queryBuilt();
		}
		return q;
	}

	/**
	 * Flushes the pending changes when debug logging is on, so that database errors show where they arise.
	 */
	protected void flushIfDebug()
	{
		if (log.isDebugEnabled()) {
			em.flush();
		}
	}
}
