package gov.va.med.ciss.service;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.ProviderInfo1;
import gov.va.med.ciss.model.rpc.ProviderInfo2;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.rpc.VistaDuplicateRecord;

import java.time.ZonedDateTime;
import java.util.List;

import javax.resource.ResourceException;

/**
 * PCMM's remote procedure calls to a station's VistA. The auth token is the VistA sign-on to use; null (or a
 * token of another station) means the application proxy of the station.
 */
public interface PcmmService
{

	/**
	 * @return the provider's name, SSN, date of birth, title, person class and termination date, or null if
	 *         VistA has no provider with that IEN
	 */
	ProviderInfo1 getProviderInfo1(String stationNumber, Object authToken, String ien, 
			VistaCustomization... customization) throws ResourceException;

	/**
	 * @return the provider's address, phone, pager and e-mail, or null if VistA has no provider with that IEN
	 */
	ProviderInfo2 getProviderInfo2(String stationNumber, Object authToken, String ien, 
			VistaCustomization... customization) throws ResourceException;

	/**
	 * Writes the PCMM text of the patient's CPRS header.
	 */
	void setCPRSHeaderText(String stationNumber, Object authToken, String dfn, String headerText, 
			boolean hasPCAssignmentAtStation) throws ResourceException;

	/**
	 * @param bothDirections whether records from toDfn to fromDfn are wanted too
	 * @return VistA's duplicate records from fromDfn to toDfn with their merge states
	 */
	List<VistaDuplicateRecord> findDuplicateRecords(String stationNumber, Object authToken, String fromDfn, 
			String toDfn, boolean bothDirections) throws ResourceException;

	/**
	 * @return the patient's date of death, or null if none is recorded
	 */
	VistaDate getPatientDod(String stationNumber, Object authToken, String dfn) throws ResourceException;

	/**
	 * @return the patient events (dates of death entered or rescinded) VistA recorded from..to
	 */
	List<PcmmPatientEvent> findPatientEvents(String stationNumber, Object authToken, ZonedDateTime from, 
			ZonedDateTime to) throws ResourceException;
}
