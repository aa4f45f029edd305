package gov.va.med.pcmm.web.alerts;

import gov.va.med.pcmm.model.lookup.sds.Institution;

/**
 * A line of the alerts summary: a station and the number of its open alerts.
 */
public class AlertSummaryCommand
{
	private final Institution institution;
	private final long alertCount;

	/**
	 * alertCount is the count the DAO summary gives for the institution's facility.
	 */
	public AlertSummaryCommand(Institution institution, long alertCount)
	{
		this.institution = institution;
		this.alertCount = alertCount;
	}

	public Institution getInstitution()
	{
		return institution;
	}

	public long getAlertCount()
	{
		return alertCount;
	}
}
