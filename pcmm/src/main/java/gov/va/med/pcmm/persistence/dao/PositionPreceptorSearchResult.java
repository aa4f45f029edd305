package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;

import java.util.ArrayList;
import java.util.List;

/**
 * For one position: the staff assignment that precepts the position's staff, and those its staff precepts.
 */
public class PositionPreceptorSearchResult
{
	/**
	 * Null until set; a position may have preceptees without a preceptor.
	 */
	private StaffAssignment preceptor;
	/**
	 * Never null; callers fill the returned live list in place.
	 */
	private final List<StaffAssignment> preceptees = new ArrayList<>();

	public StaffAssignment getPreceptor()
	{
		return preceptor;
	}

	public void setPreceptor(StaffAssignment preceptor)
	{
		this.preceptor = preceptor;
	}

	public List<StaffAssignment> getPreceptees()
	{
		return preceptees;
	}
}
