package gov.va.med.pcmm.model.multiPCP;

import gov.va.med.pcmm.model.lookup.LookupType;

/**
 * The decision a station's coordinator gives on a multi-PCP approval request.
 */
public enum MultiPCPApprovalStatusType implements LookupType
{
	/**
	 * Each code equals its constant's name, and getCode returns it for LookupType.
	 */
	APPROVED("APPROVED"),
	DENIED("DENIED");

	private final String code;

	private MultiPCPApprovalStatusType(String code)
	{
		this.code = code;
	}

	@Override
	public String getCode()
	{
		return code;
	}
}
