package gov.va.med.ehr.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A load of data from the EHR (Cerner) into PCMM's EHR tables: what was loaded (the name of an
 * EhrImportLogDAO.ImportLogType, e.g. ENCOUNTER) and when.
 */
@Entity
@Table(name = "EHR_IMPORT_LOG", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "EHR_IMPORT_LOG_ID"))
public class ImportLog extends AbstractPCMMPersistent<ImportLog>
{
	private static final long serialVersionUID = -6178352441196617458L;

	/**
	 * Holds an ImportLogType's text. The column allows 30 characters, so new type codes must fit.
	 */
	private String importType;
	/**
	 * The date findLatestImportLogPriorTo compares with its date argument.
	 */
	private ZonedDateTime importDate;

	/**
	 * @return the name of the ImportLogType of the load
	 */
	@Column(name = "IMPORT_TYPE", length = 30, nullable = false)
	public String getImportType()
	{
		return importType;
	}

	public void setImportType(String importType)
	{
		this.importType = importType;
	}

	@Column(name = "IMPORT_DATE", nullable = false)
	@Type(type = "persistentDateTime")
	public ZonedDateTime getImportDate()
	{
		return importDate;
	}

	public void setImportDate(ZonedDateTime importDate)
	{
		this.importDate = importDate;
	}
}
