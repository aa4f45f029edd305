package gov.va.med.pcmm.util;

import java.util.Map;

/**
 * Collection helpers of PCMM.
 */
public final class CollectionUtil
{
	/**
	 * A key mapped to null counts as absent, so valueIfAbsent replaces that null. Any other value
	 * already held is returned unchanged.
	 */
	private CollectionUtil()
	{
	}

	/**
	 * Gives the value held in the map for the key; when there is none, puts the given
	 * value there first.
	 *
	 * @param key the key
	 * @param map the map
	 * @param valueIfAbsent the value to put for the key when it has none
	 * @return the value now held for the key
	 */
	public static <K, V> V getOrInsert(K key, Map<K, V> map, V valueIfAbsent)
	{
		V value = map.get(key);
		if (value == null)
		{
			value = valueIfAbsent;
			map.put(key, value);
		}
		return value;
	}
}
