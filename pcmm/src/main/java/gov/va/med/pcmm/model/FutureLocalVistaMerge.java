/*
 * Maps one row of PCMM.FUTURE_LOCAL_VISTA_MERGE as a versioned entity whose id column is renamed
 * through the attribute override. It holds only identifier strings (the ICN, DFN and station of
 * each side of the merge) with no association to a Patient entity, so loading it never loads a
 * patient. The getters and setters do no checking.
 */
package gov.va.med.pcmm.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A merge of two patient records in a station's VistA (from DFN/ICN into DFN/ICN) that MVI reported before
 * PCMM could carry it out; kept until the merge is done or reversed.
 */
@Entity
@Table(name = "FUTURE_LOCAL_VISTA_MERGE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "FUTURE_LOCAL_VISTA_MERGE_ID"))
public class FutureLocalVistaMerge extends AbstractPCMMPersistentWithVersion<FutureLocalVistaMerge>
{
	private static final long serialVersionUID = -5313946093716563211L;

	/**
	 * Column lengths bound these values on both sides: an ICN up to 50 characters, a DFN up to 30
	 * and a station up to 10.
	 */
	private String fromIcn;
	private String fromDfn;
	private String fromStation;
	private String toIcn;
	private String toDfn;
	private String toStation;

	@Column(name = "FROM_ICN", length = 50)
	public String getFromIcn()
	{
		return fromIcn;
	}

	public void setFromIcn(String fromIcn)
	{
		this.fromIcn = fromIcn;
	}

	@Column(name = "FROM_DFN", length = 30)
	public String getFromDfn()
	{
		return fromDfn;
	}

	public void setFromDfn(String fromDfn)
	{
		this.fromDfn = fromDfn;
	}

	@Column(name = "FROM_STATION", length = 10)
	public String getFromStation()
	{
		return fromStation;
	}

	public void setFromStation(String fromStation)
	{
		this.fromStation = fromStation;
	}

	@Column(name = "TO_ICN", length = 50)
	public String getToIcn()
	{
		return toIcn;
	}

	public void setToIcn(String toIcn)
	{
		this.toIcn = toIcn;
	}

	@Column(name = "TO_DFN", length = 30)
	public String getToDfn()
	{
		return toDfn;
	}

	public void setToDfn(String toDfn)
	{
		this.toDfn = toDfn;
	}

	@Column(name = "TO_STATION", length = 10)
	public String getToStation()
	{
		return toStation;
	}

	public void setToStation(String toStation)
	{
		this.toStation = toStation;
	}
}
