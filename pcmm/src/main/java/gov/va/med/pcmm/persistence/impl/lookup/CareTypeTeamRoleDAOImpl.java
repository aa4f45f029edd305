/*
 * Builds a TeamRole comparator for one care type, ranking roles by the order of their
 * CareTypeTeamRole rows, read once when the comparator is made.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeTeamRoleDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class CareTypeTeamRoleDAOImpl extends GenericHibernateSortedDAOImpl<CareTypeTeamRole> implements CareTypeTeamRoleDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public Comparator<TeamRole> getTeamRoleComparatorForCareType(CareType.CareTypeValue careType)
	{
		List<String> roleCodes = query("select cttr.teamRole.code from " + CareTypeTeamRole.class.getName()
			+ " cttr where cttr.careType.code = :careTypeCode order by cttr.sortOrder, cttr.teamRole.sortOrder, cttr.teamRole.code")
			.setParameter("careTypeCode", careType.getCode())
			.getResultList();
		final Map<String, Integer> rank = new HashMap<>();
		for (String code : roleCodes) {
			// Rank is the position of a code's first appearance, so codes A, B, A, C rank 0, 1, 2.
			// putIfAbsent keeps a repeated code at its earliest rank.
			rank.putIfAbsent(code, rank.size());
		}
		return (r1, r2) -> {
			// Roles not linked to the care type get Integer.MAX_VALUE and so sort after every
			// linked role. Ties fall back to TeamRole's natural order.
			int a = rank.getOrDefault(r1.getCode(), Integer.MAX_VALUE);
			int b = rank.getOrDefault(r2.getCode(), Integer.MAX_VALUE);
			return a != b ? Integer.compare(a, b) : r1.compareTo(r2);
		};
	}
}
