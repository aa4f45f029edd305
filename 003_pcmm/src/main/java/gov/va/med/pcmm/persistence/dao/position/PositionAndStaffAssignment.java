package gov.va.med.pcmm.persistence.dao.position;

import java.io.Serializable;

/**
 * A position of a team and the staff assigned to it (staff fields null if none).
 */
public class PositionAndStaffAssignment implements Serializable
{
	private static final long serialVersionUID = 4904566325624745581L;

	private final long teamId;
	private final long positionId;
	private final String positionName;
	private final boolean teamRoleIsPrimaryCare;
	private final Long staffId;
	private final String staffName;
	private final String staffPhone;
	private final String staffEmail;

	public PositionAndStaffAssignment(long teamId, long positionId, String positionName, boolean teamRoleIsPrimaryCare, Long staffId,
		String staffName, String staffPhone, String staffEmail)
	{
		this.teamId = teamId;
		this.positionId = positionId;
		this.positionName = positionName;
		this.teamRoleIsPrimaryCare = teamRoleIsPrimaryCare;
		this.staffId = staffId;
		this.staffName = staffName;
		this.staffPhone = staffPhone;
		this.staffEmail = staffEmail;
	}

	public long getTeamId()
	{
		return teamId;
	}

	public long getPositionId()
	{
		return positionId;
	}

	/**
	 * @return the team role and description of the position
	 */
	public String getPositionName()
	{
		return positionName;
	}

	/**
	 * @return whether the position's team role is a primary care provider role
	 */
	public boolean isTeamRoleIsPrimaryCare()
	{
		return teamRoleIsPrimaryCare;
	}

	public Long getStaffId()
	{
		return staffId;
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
