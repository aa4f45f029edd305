/*
 * Finds the stored FutureLocalVistaMerge rows that match a from side and a to side of ICN, DFN and
 * station, and also the rows recorded in the reverse direction, by building HQL over the entity
 * name that the generic base gives.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.FutureLocalVistaMerge;
import gov.va.med.pcmm.persistence.dao.FutureLocalVistaMergeDAO;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class FutureLocalVistaMergeDAOImpl extends GenericHibernateSortedDAOImpl<FutureLocalVistaMerge> implements FutureLocalVistaMergeDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<FutureLocalVistaMerge> findFutureLocalVistaMerge(String fromIcn, String fromDfn, String fromStation, String toIcn, String toDfn,
		String toStation)
	{
		// Each of the six fields must equal its parameter. In HQL, equality with a null parameter
		// matches no row, so every argument must be non-null to find anything.
		return query("from " + getPersistentClassName() + " m where m.fromIcn = :fromIcn and m.fromDfn = :fromDfn and m.fromStation = :fromStation"
			+ " and m.toIcn = :toIcn and m.toDfn = :toDfn and m.toStation = :toStation order by m.id")
			.setParameter("fromIcn", fromIcn)
			.setParameter("fromDfn", fromDfn)
			.setParameter("fromStation", fromStation)
			.setParameter("toIcn", toIcn)
			.setParameter("toDfn", toDfn)
			.setParameter("toStation", toStation)
			.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FutureLocalVistaMerge> findFutureLocalVistaMergeForReverse(String fromIcn, String fromDfn, String fromStation, String toIcn,
		String toStation)
	{
		// The parameters are crossed here: a row's from side is matched on the given to ICN and
		// station, and its to side is matched on the given from ICN, DFN and station.
		return query("from " + getPersistentClassName() + " m where m.fromIcn = :toIcn and m.fromStation = :toStation"
			+ " and m.toIcn = :fromIcn and m.toDfn = :fromDfn and m.toStation = :fromStation order by m.id")
			.setParameter("fromIcn", fromIcn)
			.setParameter("fromDfn", fromDfn)
			.setParameter("fromStation", fromStation)
			.setParameter("toIcn", toIcn)
			.setParameter("toStation", toStation)
			.getResultList();
	}
}
