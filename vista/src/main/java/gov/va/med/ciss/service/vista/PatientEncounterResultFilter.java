package gov.va.med.ciss.service.vista;

/**
 * Decides which encounters read from VistA are kept.
 */
public interface PatientEncounterResultFilter
{

	boolean accept(PatientEncounterResult encounter);

	/**
	 * Keeps every encounter.
	 */
	public static final class AllowAllFilter implements PatientEncounterResultFilter
	{

		/**
		 * One shared instance; the private constructor keeps it the only one.
		 */
		public static final AllowAllFilter INSTANCE = new AllowAllFilter();

		private AllowAllFilter()
		{
		}

		@Override
		public boolean accept(PatientEncounterResult encounter)
		{
			return true;
		}
	}
}
