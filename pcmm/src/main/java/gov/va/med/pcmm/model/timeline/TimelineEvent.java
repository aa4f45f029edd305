package gov.va.med.pcmm.model.timeline;

import gov.va.med.pcmm.model.lookup.PCMMStatus;

import java.time.ZonedDateTime;

/**
 * An event of a status timeline (of a team or a position): from its effective date on, the status holds
 * until the next event.
 */
public interface TimelineEvent
{
	/**
	 * Both shown implementations map this to a required column.
	 */
	ZonedDateTime getEffectiveDate();

	PCMMStatus getStatus();
}
