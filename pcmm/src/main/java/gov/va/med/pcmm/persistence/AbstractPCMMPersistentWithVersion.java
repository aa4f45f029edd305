/*
 * Adds the JPA optimistic-lock version and four audit columns to the entity base, and fills the
 * audit values from lifecycle callbacks just before an insert or an update. The user comes from
 * the Spring Security context of the current thread and falls back to SYSTEM_USER.
 */
package gov.va.med.pcmm.persistence;

import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Version;

import org.hibernate.annotations.Type;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base of the PCMM entities that are edited: optimistic-lock version and the record audit columns
 * (who and when created, who and when last modified), filled in when the entity is saved.
 */
@MappedSuperclass
public abstract class AbstractPCMMPersistentWithVersion<T extends AbstractPCMMPersistentWithVersion<T>> extends AbstractPCMMPersistent<T>
{
	private static final long serialVersionUID = 5816413587001716093L;

	/** User name recorded when no one is signed in (scheduled jobs, messages). */
	public static final String SYSTEM_USER = "PCMM";

	/**
	 * JPA increments this on each update and checks it on write, so saving a stale copy fails with
	 * an optimistic lock exception.
	 */
	private Integer version;
	private String recordCreatedBy;
	private ZonedDateTime recordCreatedDate;
	private String recordModifiedBy;
	private ZonedDateTime recordModifiedDate;

	@Version
	@Column(name = "VERSION")
	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	@Column(name = "RECORD_CREATED_BY", length = 100)
	public String getRecordCreatedBy()
	{
		return recordCreatedBy;
	}

	public void setRecordCreatedBy(String recordCreatedBy)
	{
		this.recordCreatedBy = recordCreatedBy;
	}

	@Column(name = "RECORD_CREATED_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getRecordCreatedDate()
	{
		return recordCreatedDate;
	}

	public void setRecordCreatedDate(ZonedDateTime recordCreatedDate)
	{
		this.recordCreatedDate = recordCreatedDate;
	}

	@Column(name = "RECORD_MODIFIED_BY", length = 100)
	public String getRecordModifiedBy()
	{
		return recordModifiedBy;
	}

	public void setRecordModifiedBy(String recordModifiedBy)
	{
		this.recordModifiedBy = recordModifiedBy;
	}

	@Column(name = "RECORD_MODIFIED_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getRecordModifiedDate()
	{
		return recordModifiedDate;
	}

	public void setRecordModifiedDate(ZonedDateTime recordModifiedDate)
	{
		this.recordModifiedDate = recordModifiedDate;
	}

	@PrePersist
	protected void beforeInsert()
	{
		// A single timestamp is shared, so the created and modified times match on a new row.
		ZonedDateTime now = ZonedDateTime.now();
		String user = currentUserName();
		// Fills only null fields, so audit values set before saving are kept.
		if (recordCreatedDate == null) {
			recordCreatedDate = now;
		}
		if (recordCreatedBy == null) {
			recordCreatedBy = user;
		}
		if (recordModifiedDate == null) {
			recordModifiedDate = now;
		}
		if (recordModifiedBy == null) {
			recordModifiedBy = user;
		}
	}

	@PreUpdate
	protected void beforeUpdate()
	{
		// Unlike the insert callback, this always overwrites, so the last writer and time are
		// recorded on every update.
		recordModifiedDate = ZonedDateTime.now();
		recordModifiedBy = currentUserName();
	}

	private static String currentUserName()
	{
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// With no authentication, or one without a name, the change is recorded as SYSTEM_USER.
		return auth == null || auth.getName() == null ? SYSTEM_USER : auth.getName();
	}
}
