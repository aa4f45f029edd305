package gov.va.med.pcmm.web.position;

import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A row of a team's position list: the position, the staff member assigned to it now, its preceptor or
 * preceptees, how many patients are assigned to it, and whether it may be deleted.
 */
public class PositionPreceptorPreceptee
{
	/**
	 * The only field set at construction that can be replaced; the staff assignment is fixed.
	 */
	private Position position;
	private final StaffAssignment staffAssignment;
	private String preceptorName;
	private String precepteeName;
	/**
	 * A Long so that "not counted" (null) differs from zero patients.
	 */
	private Long currentlyAssignedPatients;
	/**
	 * Both flags stay false until set.
	 */
	private boolean deletable;
	private boolean directCareProvider;

	public PositionPreceptorPreceptee(Position position, StaffAssignment staffAssignment)
	{
		this.position = position;
		this.staffAssignment = staffAssignment;
	}

	public Position getPosition()
	{
		return position;
	}

	public void setPosition(Position position)
	{
		this.position = position;
	}

	/**
	 * Left out of the JSON; getStaffName carries the name the list shows.
	 */
	@JsonIgnore
	public StaffAssignment getStaffAssignment()
	{
		return staffAssignment;
	}

	/**
	 * @return the name of the staff member assigned to the position now, or null
	 */
	public String getStaffName()
	{
		// Null when no staff assignment was given or it has no staff.
		return staffAssignment == null || staffAssignment.getStaff() == null ? null : staffAssignment.getStaff().getDisplayNameLastFirst();
	}

	public String getPreceptorName()
	{
		return preceptorName;
	}

	public void setPreceptorName(String preceptorName)
	{
		this.preceptorName = preceptorName;
	}

	public String getPrecepteeName()
	{
		return precepteeName;
	}

	public void setPrecepteeName(String precepteeName)
	{
		this.precepteeName = precepteeName;
	}

	/**
	 * @return the patients actively assigned to the position now; null where not counted
	 */
	public Long getCurrentlyAssignedPatients()
	{
		return currentlyAssignedPatients;
	}

	public void setCurrentlyAssignedPatients(Long currentlyAssignedPatients)
	{
		this.currentlyAssignedPatients = currentlyAssignedPatients;
	}

	public boolean isDeletable()
	{
		return deletable;
	}

	public void setDeletable(boolean deletable)
	{
		this.deletable = deletable;
	}

	public boolean isDirectCareProvider()
	{
		return directCareProvider;
	}

	public void setDirectCareProvider(boolean directCareProvider)
	{
		this.directCareProvider = directCareProvider;
	}
}
