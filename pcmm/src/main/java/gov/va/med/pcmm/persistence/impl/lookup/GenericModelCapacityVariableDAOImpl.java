/*
 * Lists every row of a model capacity variable type T, sorted by T's natural order.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.AbstractModelCapacityVariable;
import gov.va.med.pcmm.persistence.dao.lookup.ModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base of the DAOs of the model capacity variables.
 */
public abstract class GenericModelCapacityVariableDAOImpl<T extends AbstractModelCapacityVariable<T>> extends GenericHibernateSortedDAOImpl<T>
	implements ModelCapacityVariableDAO<T>
{
	@SuppressWarnings("unchecked")
	@Override
	public SortedSet<T> findAllSorted()
	{
		// No filter is applied. The TreeSet sets the order, and rows that compare as equal are
		// kept once.
		return new TreeSet<>(query("from " + getPersistentClassName()).getResultList());
	}
}
