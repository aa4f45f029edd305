/*
 * Maps the PCM_STD_MULTIPCP_STATUS table to a JPA entity whose rows match four status constants by
 * code, and exposes the reasons linked to each status. The reasons collection is the inverse side
 * of the status field on MultiPCPStatusReason. It is loaded lazily, kept in natural order by
 * Hibernate's SortNatural and left out of JSON output.
 */
package gov.va.med.pcmm.model.lookup;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.SortNatural;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Status of a multi-PCP (multi-PACT) request.
 */
@Entity
@Table(name = "PCM_STD_MULTIPCP_STATUS", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_MULTIPCP_STATUS_ID"))
public class MultiPCPStatus extends AbstractLookup<MultiPCPStatus, MultiPCPStatus.MultiPCPStatusType>
{
	private static final long serialVersionUID = 393924008546993957L;

	/**
	 * The codes of the PCM_STD_MULTIPCP_STATUS table.
	 */
	public enum MultiPCPStatusType implements LookupType
	{
		PENDING("P"),
		APPROVED("A"),
		DENIED("D"),
		CANCELED("C");

		private final String code;

		private MultiPCPStatusType(String code)
		{
			this.code = code;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	@Override
	protected Class<MultiPCPStatusType> lookupTypeClass()
	{
		return MultiPCPStatusType.class;
	}

	/**
	 * Starts as null until it is read or set. The getter replaces null with an empty TreeSet, so
	 * callers get a set they can iterate, but setReasons can still put null back.
	 */
	private SortedSet<MultiPCPStatusReason> reasons;

	/**
	 * @return the reasons that a request may give for reaching this status
	 */
	@OneToMany(mappedBy = "status", fetch = FetchType.LAZY)
	@SortNatural
	@JsonIgnore
	public SortedSet<MultiPCPStatusReason> getReasons()
	{
		// Being the inverse side, adding a reason here alone does not write the reason's foreign
		// key; the reason's own status must be set for that.
		if (reasons == null) {
			reasons = new TreeSet<>();
		}
		return reasons;
	}

	public void setReasons(SortedSet<MultiPCPStatusReason> reasons)
	{
		this.reasons = reasons;
	}
}
