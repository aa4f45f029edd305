package gov.va.med.pcmm.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the web layer.
 */
public final class WebUtils
{
	private WebUtils()
	{
	}

	/**
	 * Puts the constants of the enum into the model under the enum's simple name, each under its own name, so
	 * that a page can name them.
	 */
	public static <E extends Enum<E>> void addEnumToModel(Class<E> enumClass, Map<String, Object> model)
	{
		Map<String, E> constants = new LinkedHashMap<>();
		for (E e : enumClass.getEnumConstants())
		{
			constants.put(e.name(), e);
		}
		// Two enums with the same simple name share one key, so the later one replaces the earlier
		// in the model.
		model.put(enumClass.getSimpleName(), constants);
	}
}
