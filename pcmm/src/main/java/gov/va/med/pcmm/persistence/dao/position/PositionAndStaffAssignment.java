package gov.va.med.pcmm.persistence.dao.position;

import java.io.Serializable;

/**
 * A position of a team and the staff assigned to it (staff fields null if none).
 */
public class PositionAndStaffAssignment implements Serializable
{
	/**
	 * Keep this fixed id while serialized instances of these five fields must stay readable.
	 */
	private static final long serialVersionUID = 4904566325624745581L;

	private final long positionId;
	private final boolean teamRoleIsPrimaryCare;
	/**
	 * Null, along with phone and email, when no staff is assigned to the position.
	 */
	private final String staffName;
	private final String staffPhone;
	private final String staffEmail;

	public PositionAndStaffAssignment(long positionId, boolean teamRoleIsPrimaryCare, String staffName, String staffPhone, String staffEmail)
	{
		this.positionId = positionId;
		this.teamRoleIsPrimaryCare = teamRoleIsPrimaryCare;
		this.staffName = staffName;
		this.staffPhone = staffPhone;
		this.staffEmail = staffEmail;
	}

	public long getPositionId()
	{
		return positionId;
	}

	/**
	 * @return whether the position's team role is a primary care provider role
	 */
	public boolean isTeamRoleIsPrimaryCare()
	{
		return teamRoleIsPrimaryCare;
	}

	public String getStaffName()
	{
		return staffName;
	}

	public String getStaffPhone()
	{
		return staffPhone;
	}

	public String getStaffEmail()
	{
		return staffEmail;
	}
}
