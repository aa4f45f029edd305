package gov.va.med.pcmm.util;

/**
 * Quasi ICNs: the ICN given to a stand-in patient record while an identity change
 * (a merge or a move between ICNs) is being processed. A quasi ICN is the original ICN
 * with a prefix that no ICN issued by MVI has (those start with digits), so the
 * original ICN can always be read back from it.
 */
public final class IcnUtil
{
	private static final String QUASI_ICN_PREFIX = "Q";

	private IcnUtil()
	{
	}

	/**
	 * @return whether the ICN is a quasi ICN
	 */
	public static boolean isQuasiIcn(String icn)
	{
		// A null ICN is not quasi, so getOriginalIcn returns null for null.
		return icn != null && icn.startsWith(QUASI_ICN_PREFIX);
	}

	/**
	 * @return the quasi ICN made from the ICN (from the original one if it is already quasi)
	 */
	public static String generateQuasiIcn(String icn)
	{
		// Going through getOriginalIcn keeps the prefix single. Passing a quasi ICN gives back the
		// same quasi ICN, not one with two prefixes.
		return QUASI_ICN_PREFIX + getOriginalIcn(icn);
	}

	/**
	 * @return the original ICN of a quasi ICN; any other ICN as it is
	 */
	public static String getOriginalIcn(String icn)
	{
		// Only one prefix is stripped: Q123 gives 123.
		return isQuasiIcn(icn) ? icn.substring(QUASI_ICN_PREFIX.length()) : icn;
	}
}
