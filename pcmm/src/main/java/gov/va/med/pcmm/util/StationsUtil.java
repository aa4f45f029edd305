package gov.va.med.pcmm.util;

import gov.va.med.pcmm.model.lookup.sds.Institution;

/**
 * Station number helpers. A station number is the three-digit number of a VA medical center (its VistA
 * system), optionally followed by a suffix naming a division or clinic of it (for example 500GA).
 */
public final class StationsUtil
{
	private StationsUtil()
	{
	}

	/**
	 * @return the first three characters of the station number (the station itself if shorter; null stays null)
	 */
	public static String getThreeDigitStationNumber(String stationNumber)
	{
		// A station number of three or fewer characters is returned whole.
		if (stationNumber == null || stationNumber.length() <= 3) {
			return stationNumber;
		}
		return stationNumber.substring(0, 3);
	}

	/**
	 * @return whether the tested station is the station itself or the three-digit station the station belongs to
	 */
	public static boolean isTestedStationSameOr3DParent(String testedStationNumber, String stationNumber)
	{
		// Only the second argument is cut to three characters. Tested 500 against station 500GA
		// matches; tested 500GA against station 500 does not.
		return testedStationNumber != null
			&& (testedStationNumber.equals(stationNumber) || testedStationNumber.equals(getThreeDigitStationNumber(stationNumber)));
	}

	/**
	 * @return whether the tested institution is the institution itself or the three-digit station it belongs to
	 */
	public static boolean isTestedInstitutionSameOr3DParent(Institution tested, Institution institution)
	{
		return tested != null && institution != null && isTestedStationSameOr3DParent(tested.getStationNumber(), institution.getStationNumber());
	}
}
