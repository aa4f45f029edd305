package gov.va.med.pcmm.persistence.criteria;

import gov.va.med.pcmm.model.lookup.LookupType;
import gov.va.med.pcmm.util.LookupUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A condition that a lookup code is one of the given lookup values.
 */
public class LookupCriteria<T extends LookupType> implements Serializable
{
	private static final long serialVersionUID = 6391508357232719024L;

	private final Set<T> values;

	private LookupCriteria(Collection<T> values)
	{
		// LinkedHashSet drops duplicate values and keeps them in the order given.
		this.values = new LinkedHashSet<>(values);
	}

	public static <T extends LookupType> LookupCriteria<T> is(T value)
	{
		return new LookupCriteria<>(Arrays.asList(value));
	}

	@SafeVarargs
	public static <T extends LookupType> LookupCriteria<T> anyOf(T... values)
	{
		return new LookupCriteria<>(Arrays.asList(values));
	}

	public static <T extends LookupType> LookupCriteria<T> anyOf(Collection<T> values)
	{
		return new LookupCriteria<>(values);
	}

	/**
	 * Adds "codeField in (codes)" to the where clause items, the codes bound as a parameter named after the
	 * field. With no values nothing matches.
	 */
	public void append(List<String> whereClauseItems, Map<String, Object> params, String codeField)
	{
		if (values.isEmpty()) {
			// An empty IN list is not valid SQL, so an always-false test is written instead.
			whereClauseItems.add("1 = 0");
			return;
		}
		// Parameter names allow only letters, digits and underscores: the field "t.code" binds as
		// "t_code_codes".
		String param = codeField.replaceAll("[^A-Za-z0-9]", "_") + "_codes";
		whereClauseItems.add(codeField + " in (:" + param + ")");
		params.put(param, LookupUtil.translateTypesToCodes(values));
	}
}
