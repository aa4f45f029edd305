/*
 * Builds a fresh HL7v3 transmission wrapper for each outgoing request. It fills in the message id,
 * creation time, version, interaction id, processing, mode and acknowledgement codes, and the
 * receiver and sender devices. The only state is the processing code, which is injected from
 * configuration. Every call creates new binding objects, so separate wrappers never share parts.
 * The caller supplies the interaction id and an optional identifier that makes the message id
 * unique.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.builders;

import gov.va.med.ciss.service.mvi.hl7v3.bindings.CS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CommunicationFunctionType;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.EntityClassDevice;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.II;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Device;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Receiver;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Sender;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ObjectFactory;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TS;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.TransmissionWrapperEnvelope;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the HL7v3 transmission wrapper envelope for MVI requests.
 */

@Component
public class TransmissionWrapperEnvelopeBuilder 
{
	/**
	 * Spring resolves this from the mviProcessingCode property; setProcessingCode can replace it
	 * afterwards.
	 */
	@Value("${mviProcessingCode}")
	private String processingCode;

	public String getProcessingCode() 
	{
		return processingCode;
	}

	public void setProcessingCode(String env) 
	{
		this.processingCode = env;
	}
	
	/**
	 * interactionId is copied unchanged into the interaction identifier's extension.
	 * timestampIdentifier becomes the message id extension, so "abc" gives "MCID-abc".
	 */
	public TransmissionWrapperEnvelope buildTransmissionWrapper(String interactionId, String timestampIdentifier) 
	{
		TransmissionWrapperEnvelope wrapper = new TransmissionWrapperEnvelope();
		ObjectFactory objFact = new ObjectFactory();

		//id
		II messageIdentifier = objFact.createII();
		messageIdentifier.setRoot("2.16.840.1.113883.3.933");
		// With a null identifier, every such call gets the same fixed message id extension.
		if (timestampIdentifier != null)
		{
			messageIdentifier.setExtension("MCID-" + timestampIdentifier);	
		}
		else 
		{
		    messageIdentifier.setExtension("MCID-" + "1235");
		}
		
		//creationTime
		TS creationTime = objFact.createTS();
		// Produces 14 digits from year to second in the JVM's default time zone. The formatter is
		// created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	    String currentTs = dtFormatter.format(new Date());
		creationTime.setValue(currentTs);

		//versionCode
		CS versionCode = objFact.createCS();
		versionCode.setCode("2.0");
		
		// interactionIdentifier
		II interactionIdentifier = objFact.createII();
		interactionIdentifier.setRoot("2.16.840.1.113883.1.6");
		interactionIdentifier.setExtension(interactionId);
		
		// processingCode
		CS processingCode = objFact.createCS();
		// Only null falls back to "T"; any other configured value, including an empty one, is used
		// as it is.
		processingCode.setCode(getProcessingCode() != null ? getProcessingCode() : "T");

		// processingModeCode
		CS processingModeCode = objFact.createCS();
		// The mode code stays fixed at "T" whatever processing code was chosen above.
		processingModeCode.setCode("T");

		// acceptAckCode
		CS acceptAckCode = objFact.createCS();
		acceptAckCode.setCode("AL");
				
		// receiver
		MCCIMT000100UV01Receiver receiver = objFact.createMCCIMT000100UV01Receiver();
		receiver.setTypeCode(CommunicationFunctionType.RCV);
		MCCIMT000100UV01Device receiverDevice = objFact.createMCCIMT000100UV01Device();
		receiverDevice.setClassCode(EntityClassDevice.DEV);
		receiverDevice.setDeterminerCode("INSTANCE");
		II receiverDeviceIdentifier = objFact.createII();
		receiverDeviceIdentifier.setRoot("2.16.840.1.113883.4.349");
		// JAXB-generated list getters return the live list, so adding to it is how the id is set;
		// there is no setter.
		List<II> allReceiverIdentifiers = receiverDevice.getId();
		allReceiverIdentifiers.add(receiverDeviceIdentifier);
		receiver.setDevice(receiverDevice);
 
		// sender
		MCCIMT000100UV01Sender sender = objFact.createMCCIMT000100UV01Sender();
		sender.setTypeCode(CommunicationFunctionType.SND);
		MCCIMT000100UV01Device senderDevice = objFact.createMCCIMT000100UV01Device();
		senderDevice.setClassCode(EntityClassDevice.DEV);
		senderDevice.setDeterminerCode("INSTANCE");
		II senderDeviceIdentifier = objFact.createII();
		senderDeviceIdentifier.setRoot("2.16.840.1.113883.4.349");
		// Only the sender identifier carries an extension; the receiver identifier has a root
		// alone.
		senderDeviceIdentifier.setExtension("200PCM");
		List<II> allSenderIdentifiers = senderDevice.getId();
		allSenderIdentifiers.add(senderDeviceIdentifier);
		sender.setDevice(senderDevice);

		// set all the elements into the wrapper
		wrapper.setITSVersion("XML_1.0");		
		wrapper.setId(messageIdentifier);
		wrapper.setCreationTime(creationTime);
		wrapper.setVersionCode(versionCode);
		wrapper.setInteractionId(interactionIdentifier);
		wrapper.setProcessingCode(processingCode);
		wrapper.setProcessingModeCode(processingModeCode);
		wrapper.setAcceptAckCode(acceptAckCode);
		wrapper.setReceiver(receiver);
		wrapper.setSender(sender);			
		return wrapper;
	}

}
