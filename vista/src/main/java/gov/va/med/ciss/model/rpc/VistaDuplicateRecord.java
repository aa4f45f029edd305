package gov.va.med.ciss.model.rpc;

/**
 * A duplicate record pair in VistA: the patient record (from DFN) to be merged into another (to DFN), and the
 * state of that merge: 0 not ready, 1 ready to merge, 2 merged, 3 merge in progress.
 */
public class VistaDuplicateRecord
{

	private String fromDfn;

	private String toDfn;

	/**
	 * This is held as text, so compare it with "2", not with the number 2.
	 */
	private String mergeStatus;

	public String getFromDfn()
	{
		return fromDfn;
	}

	public void setFromDfn(String fromDfn)
	{
		this.fromDfn = fromDfn;
	}

	public void setToDfn(String toDfn)
	{
		this.toDfn = toDfn;
	}

	public String getMergeStatus()
	{
		return mergeStatus;
	}

	public void setMergeStatus(String mergeStatus)
	{
		this.mergeStatus = mergeStatus;
	}
}
