/*
 * Carries the header fields of a transmission wrapper as plain mutable properties: an ITS version
 * string, identifiers, a creation time, several code values, and the receiver and sender blocks.
 * The setters only assign, with no checks, and each getter returns the reference last passed to
 * its setter, or null if it was never set. Callers fill it piece by piece and read it back later.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects;

import gov.va.med.ciss.service.mvi.hl7v3.bindings.CS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.II;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Receiver;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Sender;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TS;

public class TransmissionWrapperEnvelope
{
	/**
	 * The field name begins with capitals, so the setter's parameter is spelled iTSVersion and the
	 * assignment needs no this prefix.
	 */
	private String ITSVersion;
	private II id;
	private TS creationTime;
	private II interactionId;
	private CS versionCode;
	private CS processingCode;
	private CS processingModeCode;
	private CS acceptAckCode;
	/**
	 * Receiver and sender are stored by reference, so later changes to the passed objects show
	 * through the getters.
	 */
	private MCCIMT000100UV01Receiver receiver;
	private MCCIMT000100UV01Sender sender;
	
	public String getITSVersion() {
		return ITSVersion;
	}
	public void setITSVersion(String iTSVersion) {
		ITSVersion = iTSVersion;
	}
	public II getId() {
		return id;
	}
	public void setId(II id) {
		this.id = id;
	}
	public TS getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(TS creationTime) {
		this.creationTime = creationTime;
	}
	public II getInteractionId() {
		return interactionId;
	}
	public void setInteractionId(II interactionId) {
		this.interactionId = interactionId;
	}

	public CS getProcessingCode() {
		return processingCode;
	}
	public void setProcessingCode(CS processingCode) {
		this.processingCode = processingCode;
	}
	public CS getProcessingModeCode() {
		return processingModeCode;
	}
	public void setProcessingModeCode(CS processingModeCode) {
		this.processingModeCode = processingModeCode;
	}
	public CS getAcceptAckCode() {
		return acceptAckCode;
	}
	public void setAcceptAckCode(CS acceptAckCode) {
		this.acceptAckCode = acceptAckCode;
	}
	public MCCIMT000100UV01Receiver getReceiver() {
		return receiver;
	}
	public void setReceiver(MCCIMT000100UV01Receiver receiver) {
		this.receiver = receiver;
	}
	public MCCIMT000100UV01Sender getSender() {
		return sender;
	}
	public void setSender(MCCIMT000100UV01Sender sender) {
		this.sender = sender;
	}
	/**
	 * These accessors sit after sender but read and write the versionCode field declared after
	 * interactionId.
	 */
	public CS getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(CS versionCode) {
		this.versionCode = versionCode;
	}

}
