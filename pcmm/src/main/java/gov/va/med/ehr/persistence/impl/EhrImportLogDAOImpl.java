/*
 * Finds the latest import log entry of one type dated strictly before a given time. It orders by
 * import date, newest first, and fetches a single row.
 */
package gov.va.med.ehr.persistence.impl;

import gov.va.med.ehr.model.ImportLog;
import gov.va.med.ehr.persistence.EhrImportLogDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class EhrImportLogDAOImpl extends GenericHibernateSortedDAOImpl<ImportLog> implements EhrImportLogDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public ImportLog findLatestImportLogPriorTo(ImportLogType type, ZonedDateTime date)
	{
		// Matches on the type's code string. A log entry exactly at the date is excluded, and when
		// two entries share the latest date the row the database returns first wins.
		List<ImportLog> results = query("from " + getPersistentClassName()
			+ " l where l.importType = :importType and l.importDate < :date order by l.importDate desc")
			.setParameter("importType", type.getCode())
			.setParameter("date", date)
			.setMaxResults(1)
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
