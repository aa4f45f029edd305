package gov.va.med.ciss.service.vista;

import java.time.ZonedDateTime;
import java.util.Comparator;

/**
 * One encounter of a patient with a provider. Ordered by encounter date/time, then encounter IEN, provider IEN
 * and patient.
 */
public class SimplePatientEncounterResult implements Comparable<SimplePatientEncounterResult>
{

	/**
	 * Nulls sort first in each key, so a result missing a date or IEN comes first instead of
	 * throwing. IENs compare as strings, so "10" sorts before "9". Checkout time is not a key: two
	 * results differing only there compare equal, and a TreeSet keeps just one.
	 */
	private static final Comparator<SimplePatientEncounterResult> ORDER = Comparator
			.comparing(SimplePatientEncounterResult::getEncounterDateTime, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(SimplePatientEncounterResult::getEncounterIEN, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(SimplePatientEncounterResult::getProviderIEN, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(SimplePatientEncounterResult::getPatientDfnOrEdipi, Comparator.nullsFirst(Comparator.naturalOrder()));

	private final String providerIEN;

	private final String patientDfnOrEdipi;

	/**
	 * Compared by instant first, so the same moment in two zones ties on instant and is then
	 * ordered by local time.
	 */
	private final ZonedDateTime encounterDateTime;

	private final ZonedDateTime checkoutCompletedDateTime;

	private final String encounterIEN;

	/**
	 * @param providerIEN the provider's IEN
	 * @param patientDfnOrEdipi the patient's DFN (VistA) or EDIPI (Cerner)
	 * @param encounterDateTime when the encounter took place
	 * @param checkoutCompletedDateTime when its checkout was completed
	 * @param encounterIEN the encounter's IEN
	 */
	public SimplePatientEncounterResult(String providerIEN, String patientDfnOrEdipi, ZonedDateTime encounterDateTime, 
			ZonedDateTime checkoutCompletedDateTime, String encounterIEN)
	{
		this.providerIEN = providerIEN;
		this.patientDfnOrEdipi = patientDfnOrEdipi;
		this.encounterDateTime = encounterDateTime;
		this.checkoutCompletedDateTime = checkoutCompletedDateTime;
		this.encounterIEN = encounterIEN;
	}

	public String getProviderIEN()
	{
		return providerIEN;
	}

	public String getPatientDfnOrEdipi()
	{
		return patientDfnOrEdipi;
	}

	public ZonedDateTime getEncounterDateTime()
	{
		return encounterDateTime;
	}

	public ZonedDateTime getCheckoutCompletedDateTime()
	{
		return checkoutCompletedDateTime;
	}

	public String getEncounterIEN()
	{
		return encounterIEN;
	}

	@Override
	public int compareTo(SimplePatientEncounterResult o)
	{
		return ORDER.compare(this, o);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[encounter " + encounterIEN + " at " + encounterDateTime 
				+ ", patient " + patientDfnOrEdipi + ", provider " + providerIEN + "]";
	}
}
