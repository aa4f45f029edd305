package gov.va.med.ehr.persistence;

import gov.va.med.ehr.model.ImportLog;

import java.time.ZonedDateTime;

/**
 * DAO of the log of the imports of data from the EHR (Cerner) into PCMM's EHR tables.
 */
public interface EhrImportLogDAO
{
	/**
	 * Kinds of EHR import.
	 */
	enum ImportLogType
	{
		ENCOUNTER("ENCOUNTER");

		/**
		 * Same text as the constant name. ImportLog's IMPORT_TYPE column allows at most 30
		 * characters.
		 */
		private final String code;

		private ImportLogType(String code)
		{
			this.code = code;
		}

		public String getCode()
		{
			return code;
		}
	}

	/**
	 * @return the latest import of the type that ran before the date, or null if there is none
	 */
	ImportLog findLatestImportLogPriorTo(ImportLogType type, ZonedDateTime date);
}
