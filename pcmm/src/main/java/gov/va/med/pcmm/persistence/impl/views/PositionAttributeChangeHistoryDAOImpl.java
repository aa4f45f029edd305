/*
 * Loads position attribute change history rows with an HQL query built as text, optionally
 * narrowed to one position, and returns them as a sorted set. The caller's query customizations
 * add joins and are passed on to the shared query builder with the where clauses and named
 * parameters.
 */
package gov.va.med.pcmm.persistence.impl.views;

import gov.va.med.pcmm.model.views.PositionAttributeChangeHistory;
import gov.va.med.pcmm.persistence.dao.views.PositionAttributeChangeHistoryDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PositionAttributeChangeHistoryDAOImpl extends AbstractDerivedPersistentDAOImpl implements PositionAttributeChangeHistoryDAO {

	@SuppressWarnings({ "unchecked"})
	@Override
	public java.util.SortedSet<PositionAttributeChangeHistory> findForCriteria(
			Long positionId, QueryCustomization... customization) {
		StringBuilder sb = new StringBuilder("from ");	
		sb.append(PositionAttributeChangeHistory.class.getName()).append(" t");
		// Only the first customization adds joins, but the whole array still goes to
		// constructQuery.
		if (ArrayUtils.isNotEmpty(customization)){
			customization[0].appendRemainingJoins(sb, "t");
		}
		List<String> whereClauseItems = new ArrayList<>();
		Map<String,Object> params = new HashMap<String, Object>();

		if (positionId != null) {
			whereClauseItems.add("t.attributeChangeHistoryPK.positionId = :positionId");
			params.put("positionId", positionId);
		}
		Query q = constructQuery(em, sb, whereClauseItems, params, null, customization);
		List<PositionAttributeChangeHistory> results = q.getResultList();		
		// The TreeSet orders rows by their natural ordering and keeps only one of any rows that
		// compare equal.
		return new TreeSet<PositionAttributeChangeHistory>(results);
	}

}
