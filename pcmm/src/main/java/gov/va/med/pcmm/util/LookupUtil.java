package gov.va.med.pcmm.util;

import gov.va.med.pcmm.model.lookup.LookupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between lookup codes and the enum constants that name them.
 */
public final class LookupUtil
{
	private LookupUtil()
	{
	}

	/**
	 * @return the constant of the enum with the given code, or null if none has it
	 */
	public static <T extends Enum<T> & LookupType> T getByCode(Class<T> type, String code)
	{
		// A null code matches no constant, not even one whose own code is null.
		if (code == null) {
			return null;
		}
		// This is a linear scan of all constants. If two constants share a code, the first
		// declared wins.
		for (T t : type.getEnumConstants()) {
			if (code.equals(t.getCode())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return for each code that a constant of the enum has, in the given order, the code and its constant
	 */
	public static <T extends Enum<T> & LookupType> Map<String, T> translateCodesToTypes(Class<T> type, String... codes)
	{
		// LinkedHashMap keeps the order of the codes given. Unknown and null codes are left out,
		// and a repeated code is kept once.
		Map<String, T> result = new LinkedHashMap<>();
		for (String code : codes) {
			T t = getByCode(type, code);
			if (t != null) {
				result.put(code, t);
			}
		}
		return result;
	}

	/**
	 * @return the codes of the given lookup values, in their order
	 */
	public static List<String> translateTypesToCodes(Collection<? extends LookupType> types)
	{
		List<String> codes = new ArrayList<>(types.size());
		for (LookupType t : types) {
			codes.add(t.getCode());
		}
		return codes;
	}
}
