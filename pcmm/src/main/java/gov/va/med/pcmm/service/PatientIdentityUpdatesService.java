package gov.va.med.pcmm.service;

import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;

/**
 * Carries out the identity changes that MVI sends (HL7v2 messages turned into MVIMessageContainers) and answers
 * each message with an ACK or NACK through HL7v2OutboundService; a message whose processing must be run again
 * gets its next process time set.
 */
public interface PatientIdentityUpdatesService
{
	/** ADT^A08/A04: updates the name, identity and address fields of the patient. */
	public void processDemographicUpdates(MVIMessageContainer msg);

	/** ADT^A43: moves the VistA patient (DFN at a station) to the patient with the new ICN. */
	public void processPatientMove(MVIMessageContainer msg);

	/** ADT^A24/A37: links (merges) or unlinks two patient records. */
	public void processPatientLinkUnlink(MVIMessageContainer msg);

	/** MFN^M05: adds the stations of the patient's treating facility list to its VistA patients. */
	public void processPatientMTFListUpdate(MVIMessageContainer msg);

	/** A message PCMM only acknowledges. */
	public void processAckOnly(MVIMessageContainer msg);
}
