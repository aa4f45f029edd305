package gov.va.med.pcmm.web.batch;

/**
 * The actions a user can run on a batch of a team's patients (the bulk modes of the patient assignment service).
 */
public enum BatchActionType
{
	/**
	 * Renaming a constant changes the text that name() gives and valueOf() accepts.
	 */
	ASSIGN_TO_TEAM, UNASSIGN_FROM_TEAM, UNASSIGN_FROM_POSITION, TRANSFER_BETWEEN_TEAMS
}
