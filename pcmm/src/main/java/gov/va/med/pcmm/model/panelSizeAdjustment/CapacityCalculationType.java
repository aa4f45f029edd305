package gov.va.med.pcmm.model.panelSizeAdjustment;

/**
 * How a team's capacity is reached: MODELED from the station's panel size adjustment and the team's
 * positions, or ENTERED directly on the team.
 */
public enum CapacityCalculationType
{
	/**
	 * Declaration order sets ordinal(): MODELED is 0, ENTERED is 1.
	 */
	MODELED,
	ENTERED;
}
