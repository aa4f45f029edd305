package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.service.vista.PatientEncounterResult;
import gov.va.med.ciss.service.vista.PatientEncounterResultFilter;
import gov.va.med.pcmm.model.lookup.CareType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the VistA encounters that count for an assignment to a team of a care type: outpatient encounters in a
 * counted clinic whose stop code or credit stop code is one of the care type's stop codes (mental health: any
 * 5xx stop code). Care types without stop codes of their own keep every counted outpatient encounter.
 */
public class PcmmPatientEncounterResultFilter implements PatientEncounterResultFilter
{
	private static final Set<String> PRIMARY_CARE_STOP_CODES = new HashSet<>(Arrays.asList("322", "323", "338", "348",
			"350", "704"));

	private static final Set<String> HBPC_STOP_CODES = new HashSet<>(Arrays.asList("156", "170", "171", "172", "173",
			"174", "175", "176", "177", "178"));

	private static final String NON_COUNT_CLINIC = "Y";

	private static final String INPATIENT = "I";

	private final CareType careType;

	public PcmmPatientEncounterResultFilter(CareType careType)
	{
		this.careType = careType;
	}

	@Override
	public boolean accept(PatientEncounterResult encounter)
	{
		// Non-count clinics and inpatient visits never count, whatever their stop codes. A null
		// flag or status passes this check.
		if (NON_COUNT_CLINIC.equalsIgnoreCase(encounter.getHospitalLocationNonCountClinic())
				|| INPATIENT.equalsIgnoreCase(encounter.getVisitPatientStatus())) {
			return false;
		}
		// The encounter counts when either the primary or the credit stop code qualifies.
		return careTypeStopCode(encounter.getStopCode()) || careTypeStopCode(encounter.getCreditStopCode());
	}

	private boolean careTypeStopCode(String stopCode)
	{
		// A null care type, or one not handled below, accepts every stop code, including null.
		CareType.CareTypeValue type = careType == null ? null : careType.getLookupType();
		if (type == CareType.CareTypeValue.PRIMARY_CARE) {
			return PRIMARY_CARE_STOP_CODES.contains(stopCode);
		}
		if (type == CareType.CareTypeValue.PRIMARY_CARE_HBPC) {
			return HBPC_STOP_CODES.contains(stopCode);
		}
		if (type == CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT) {
			// Matches any three-character code starting with "5", such as "502", but not "50" or
			// "5021".
			return stopCode != null && stopCode.length() == 3 && stopCode.startsWith("5");
		}
		return true;
	}
}
