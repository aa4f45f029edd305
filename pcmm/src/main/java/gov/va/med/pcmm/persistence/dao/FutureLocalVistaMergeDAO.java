package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.FutureLocalVistaMerge;

import java.util.List;

/**
 * DAO of the MVI merges of two VistA records that VistA had not yet done when they arrived (kept to be done
 * later).
 */
public interface FutureLocalVistaMergeDAO extends GenericSortedDAO<FutureLocalVistaMerge>
{
	/**
	 * @return the kept merges from the ICN/DFN at the station to the ICN/DFN at the station
	 */
	List<FutureLocalVistaMerge> findFutureLocalVistaMerge(String fromIcn, String fromDfn, String fromStation, String toIcn, String toDfn,
		String toStation);

	/**
	 * @return the kept merges that this change (of the record with fromDfn from fromIcn to toIcn) reverses: from
	 *         toIcn to fromIcn, into the record with fromDfn
	 */
	List<FutureLocalVistaMerge> findFutureLocalVistaMergeForReverse(String fromIcn, String fromDfn, String fromStation, String toIcn,
		String toStation);
}
