package gov.va.med.pcmm.util;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for persistent objects.
 */
public final class PersistenceUtil
{
	private PersistenceUtil()
	{
	}

	/**
	 * @param objects PCMM entities or institutions
	 * @return their ids, in their order
	 */
	public static List<Long> translateObjectsToIds(Collection<?> objects)
	{
		List<Long> ids = new ArrayList<>(objects.size());
		for (Object o : objects) {
			// Institutions are tested first. Any other object is cast to AbstractPCMMPersistent,
			// so an object of a third type throws ClassCastException.
			ids.add(o instanceof Institution ? ((Institution) o).getId() : ((AbstractPCMMPersistent<?>) o).getId());
		}
		return ids;
	}

	/**
	 * @param objects PCMM entities or institutions
	 * @return their ids, as a set that the caller may add to
	 */
	public static Set<Long> translateObjectsToIds(Set<?> objects)
	{
		// LinkedHashSet keeps the first-seen order and drops duplicate ids.
		return new LinkedHashSet<>(translateObjectsToIds((Collection<?>) objects));
	}
}
