package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.AbstractModelCapacityVariable;

import java.util.SortedSet;

/**
 * DAO of a table of model capacity variables (value ranges and the adjustment each gives).
 */
public interface ModelCapacityVariableDAO<T extends AbstractModelCapacityVariable<T>>
{
	/**
	 * @return all rows, sorted
	 */
	SortedSet<T> findAllSorted();
}
