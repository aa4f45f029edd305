/*
 * Manages staff records: creating or refreshing a staff row from provider data at a station,
 * deleting it together with its alerts, and raising follow-up work when a refresh finds changes.
 * createOrUpdateStaff picks its source by station type, either reading one EHR provider entry by
 * Cerner id or merging two VistA RPC replies by IEN. It then matches or creates the local record,
 * copies each field across while noting whether an existing record changed, and saves only new or
 * changed records. refreshStaff calls it, raises termination or person class alerts for current
 * assignments, and flags patients for CPRS header resync when any field differs.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.rpc.ProviderInfo1;
import gov.va.med.ciss.model.rpc.ProviderInfo2;
import gov.va.med.ciss.model.rpc.SearchProviderEntry;
import gov.va.med.ciss.service.VistaCustomization;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.sds.PersonClass;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.service.StaffService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;

import javax.resource.ResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StaffServiceImpl extends AbstractPCMMServiceImpl implements StaffService {

	private static final Logger log = LoggerFactory.getLogger(StaffServiceImpl.class);
	
	@Autowired
	private AlertService alertService;
	
	@Autowired
	private VistaPatientService vistaPatientService;
	
	@Override
	public void delete(long staffId) {
		// Alerts matched by this staff id are removed before the staff row itself.
		alertService.deleteByCriteria(null, null, null, staffId, null, null, null, null);
		staffDAO.delete(staffId);
	}
	
	/**
	 * Returns true when exactly one side is null or when equals says the values differ, and false
	 * when both are null. For example, (null, null) gives false and (date, null) gives true.
	 */
	private boolean nullSafeNotEquals(Object obj1, Object obj2){
		if (obj1 != null){
			return !obj1.equals(obj2);
		}
		else{
			if (obj2 != null){
				return !obj2.equals(obj1);
			}
		}
		
		return false;
	}
	
	@Override
	public Staff saveStaff(Staff staff) {
		return staffDAO.saveOrUpdate(staff);
	}

	@Override
	public Staff createOrUpdateStaff(String ienOrCernerId,
			String firstName,
			String middleName,
			String lastName,
			String stationNumber,
			Object authToken) throws ResourceException, ServiceException {
		// Checked with the station number as passed in, before StationsUtil normalizes it for
		// every later lookup.
		final boolean isEHR = vistaStationDataDAO.isEHRFacility(stationNumber);//determine if we need to search EHR for this station (or VistA)
		stationNumber = StationsUtil.getThreeDigitStationNumber(stationNumber); 
		Staff staff = null;
		SearchProviderEntry e = null;
		
		if (isEHR){
				
				List<SearchProviderEntry> results = null;
				
				// The id must parse as a long or Long.valueOf throws NumberFormatException.
				// Exactly one EHR entry is accepted; zero or several raise ServiceException.
				results = ehrStaffDAO.searchStaff(Long.valueOf(ienOrCernerId), stationNumber);
				
				if (results.isEmpty()) {
					String noResultsMsg = "No results returned from EHR for staff search with CERNER PERSON ID " + ienOrCernerId + " , station = " + stationNumber;
					log.info(StringUtils.sanitizeLogMessage(noResultsMsg,true));
					throw new ServiceException(noResultsMsg);
				} else if (results.size() > 1) {
					String multipleResultsMsg = "Multiple results returned from EHR for staff search with CERNER PERSON ID " + ienOrCernerId + ", station = " + stationNumber;
					log.info(StringUtils.sanitizeLogMessage(multipleResultsMsg,true));
					throw new ServiceException(multipleResultsMsg);
				}
				
				e = results.get(0);
				// If no local row has this Cerner id, the lookup falls back to the EHR entry's
				// names at the station. One match is adopted, several throw, and none leaves staff
				// null so a new record is created.
				staff = staffDAO.findByCernerIdAndStationNumber(Long.valueOf(ienOrCernerId), stationNumber);
				if(staff == null){
					String cernerFirstName = e.getFirstName();
					String cernerLastName = e.getLastName();
					String cernerMiddleName = e.getMiddleName();
					
					List<Staff> staffList = staffDAO.findByFirstNameMiddleNameLastNameStationNumber(cernerFirstName, cernerMiddleName, cernerLastName, stationNumber);
					
					if(staffList.size() == 1){
						staff = staffList.get(0);
					}
					else if(staffList.size() > 1){
						String multipleResultsMsg = "Multiple results returned from PCMM for staff search with first name " + cernerFirstName + ", last name " + cernerLastName + " and station = " + stationNumber;
						log.info(StringUtils.sanitizeLogMessage(multipleResultsMsg,true));
						throw new ServiceException(multipleResultsMsg);
					}
				}
			}
			else{
				// VistA stations match the local row by IEN and station only; the name parameters
				// appear only in the error message below.
				staff = staffDAO.findByIenAndStationNumber(ienOrCernerId, stationNumber);
			}
		
		boolean newStaffRecordBeingCreated = false;
		
		boolean oldStaffUpdated = false;
		
		if (staff == null){
			staff = new Staff();
			newStaffRecordBeingCreated = true;
			if (isEHR){
				// New EHR-sourced records get N/A as their original IEN.
				staff.setStaffIENOriginal("N/A");
			}
		}
		
		if (!isEHR){
			//if not an EHR site, perform 2 RPC calls to gather the needed data.
			ProviderInfo1 entry1 = pcmmService.getProviderInfo1(stationNumber, authToken, ienOrCernerId, new VistaCustomization[0]);
			ProviderInfo2 entry2 = pcmmService.getProviderInfo2(stationNumber, authToken, ienOrCernerId, new VistaCustomization[0]);
			
			if (entry1 == null || entry2 == null){
				throw new ServiceException("No results returned from Vista for staff search with IEN " + ienOrCernerId + " (name = " + lastName + ", " + firstName + ", station = "  + stationNumber + ")");
			}
			
			e = new SearchProviderEntry(entry1, entry2);
		}
		
		// Each field from here follows one pattern: for an existing record a difference sets
		// oldStaffUpdated, and then the source value is written, so fields that are blank in the
		// source become blank locally too.
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getFirstName(), e.getFirstName())){
				oldStaffUpdated = true;
			}
		}
		staff.setFirstName(e.getFirstName());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getLastName(), e.getLastName())){
				oldStaffUpdated = true;
			}
		}
		staff.setLastName(e.getLastName());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getMiddleName(), e.getMiddleName())){
				oldStaffUpdated = true;
			}
		}
		staff.setMiddleName(e.getMiddleName());		
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getVistaFullName(), e.getFullName())){
				oldStaffUpdated = true;
			}
		}
		staff.setVistaFullName(e.getFullName());
		
		// When the IEN changes on an existing record, the previous IEN is kept in
		// staffIENOriginal. For example, stored 123 and source 456 give original 123 and IEN 456.
		// New records simply take the source IEN.
		if (!StringUtils.equals(staff.getIen(), e.getIenOrEdipi())){
			if (!newStaffRecordBeingCreated){
				staff.setStaffIENOriginal(staff.getIen());
				oldStaffUpdated = true;
			}
			staff.setIen(e.getIenOrEdipi());
		}
		
		// Institution and sta3n are set only on a record without an id and are not changed on
		// later updates.
		if (staff.getId() == null){
			staff.setInstitution(institutionDAO.findByStationNumber(stationNumber));
			staff.setSta3n(stationNumber);
		}

		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getSsn(), e.getSsn())){
				oldStaffUpdated = true;
			}
		}
		staff.setSsn(e.getSsn());
		
		if (!newStaffRecordBeingCreated){
			if (nullSafeNotEquals(staff.getVistaBirthDate(), e.getDob())){
				oldStaffUpdated = true;
			}
		}
		staff.setVistaBirthDate(e.getDob());
		
		PersonClass personClass = null;
		// A blank VA code leaves personClass null, which clears any class already on the record.
		if (StringUtils.isNotBlank(e.getVaCode())){
			personClass = personClassDAO.findByVaCode(e.getVaCode());
		}
		
		// Codes are compared rather than PersonClass objects, so a stored null against a source
		// empty string still counts as a change.
		String staffVACode = staff.getPersonClass() == null ? null : staff.getPersonClass().getVaCode();
		if (!newStaffRecordBeingCreated){
			if (nullSafeNotEquals(staffVACode, e.getVaCode())){
				oldStaffUpdated = true;
			}
		}
		staff.setPersonClass(personClass);
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getAddressLine1(), e.getAddressLine1())){
				oldStaffUpdated = true;
			}
		}
		staff.setAddressLine1(e.getAddressLine1());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getAddressLine2(), e.getAddressLine2())){
				oldStaffUpdated = true;
			}
		}
		staff.setAddressLine2(e.getAddressLine2());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getAddressLine3(), e.getAddressLine3())){
				oldStaffUpdated = true;
			}
		}
		staff.setAddressLine3(e.getAddressLine3());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getCity(), e.getAddressCity())){
				oldStaffUpdated = true;
			}
		}
		staff.setCity(e.getAddressCity());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getState(), e.getAddressState())){
				oldStaffUpdated = true;
			}
		}
		staff.setState(e.getAddressState());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getZip(), e.getAddressZip())){
				oldStaffUpdated = true;
			}
		}
		staff.setZip(e.getAddressZip());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getPhoneNumber(), e.getPhone())){
				oldStaffUpdated = true;
			}
		}
		staff.setPhoneNumber(e.getPhone());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getBeeperNumber(), e.getPager())){
				oldStaffUpdated = true;
			}
		}
		staff.setBeeperNumber(e.getPager());
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getEmailAddress(), e.getEmail())){
				oldStaffUpdated = true;
			}
		}
		staff.setEmailAddress(e.getEmail());
		
		if (!newStaffRecordBeingCreated){
			if (staff.isActive() != e.isActive()){
				oldStaffUpdated = true;
			}
		}
		staff.setActive(e.isActive());

		// The termination date is kept only for an inactive entry that has one. Otherwise any
		// stored date is cleared, and clearing counts as a change.
		if (e.getTerminationDate() != null && !e.isActive()){
			if (nullSafeNotEquals(staff.getVistaTerminationDate(), e.getTerminationDate())){
				staff.setVistaTerminationDate(e.getTerminationDate());
				oldStaffUpdated = true;
			}
		}
		else
		{
			if (staff.getVistaTerminationDate() != null){
				oldStaffUpdated = true;
				staff.setVistaTerminationDate(null);
			}
		}
		
		if (!newStaffRecordBeingCreated){
			if (!StringUtils.equals(staff.getTitle(), e.getTitle())){
				oldStaffUpdated = true;
			}
		}
		staff.setTitle(e.getTitle());	
		
		if (!newStaffRecordBeingCreated){
			// A Cerner id counts as changed only if one was already stored, so gaining a first
			// Cerner id does not by itself trigger a save.
			if (staff.getCernerId() != null && 
			nullSafeNotEquals(staff.getCernerId(), e.getCernerId())){
				oldStaffUpdated = true;
			}
		}		
		staff.setCernerId(e.getCernerId());	
		
		// Set only when the row is saved below, so unchanged records keep their earlier modified
		// date.
		OffsetDateTime utc = OffsetDateTime.now(ZoneOffset.UTC);
		ZonedDateTime now = utc.toZonedDateTime();
		
		if (newStaffRecordBeingCreated || oldStaffUpdated){
			staff.setRecordModifiedDate(now);
			staff = saveStaff(staff);
		}
		
		return staff;
	}

	@Override
	public Staff refreshStaff(Staff staff, String stationNumber, JobExecutionResult jobExecutionResult) throws ResourceException, ServiceException{
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);
		
		// At an EHR station, a staff member without a Cerner id is returned unchanged because the
		// lookup below needs that id.
		if (vsd.isSearchEHR() && staff.getCernerId() == null){
			return staff;
		}
		
		// No names or auth token are passed; the station's EHR search flag chooses between the
		// Cerner id and the IEN.
		Staff updatedStaff = createOrUpdateStaff((vsd.isSearchEHR() ? String.valueOf(staff.getCernerId()) : staff.getIen()), null, null, null, stationNumber, null);
		
		// A change from active to inactive raises one termination alert per distinct institution
		// among current assignments and returns early, skipping the checks below. For example,
		// assignments at institutions 5, 5 and 7 yield two alerts.
		if (staff.isActive() && !updatedStaff.isActive()) {
			final List<StaffAssignment> saList = getCurrentStaffAssignments(staff.getId());
			List<Long> instIdList = new LinkedList<Long>();
			for (StaffAssignment sa : saList) {
				Long insId = sa.getTeam().getInstitution().getId();
				if (instIdList.contains(insId)) {
					continue;
				} else {
					instIdList.add(insId);
				}
				String stationNo = sa.getTeam().getInstitution().getStationNumber();
				alertService.createAlerts(AlertTemplate.AlertTemplateType.STAFF_TERMINATED, sa.getTeam().getInstitution().getId(), null, updatedStaff.getId(), null, null, false, null, jobExecutionResult, "Staff Member Termination Date/Inactivation has been detected for " + updatedStaff.getDisplayNameLastFirst() + " at station " + stationNo + ". Please review and disposition in accordance with current PCMM policy.",null);
			}
			return updatedStaff;
		}
		
		// A missing person class maps to an empty string, so null and absent compare equal. A
		// change raises one invalid person class alert per current assignment, with its team,
		// without de-duplication.
		String priorPersonClass = staff.getPersonClass() == null ? "" : staff.getPersonClass().getVaCode();
		String newPersonClass = updatedStaff.getPersonClass() == null ? "" : updatedStaff.getPersonClass().getVaCode();
		if (!newPersonClass.equals(priorPersonClass)) {
			final List<StaffAssignment> saList = getCurrentStaffAssignments(staff.getId());
			for (StaffAssignment sa : saList) {
				alertService.createAlerts(AlertTemplate.AlertTemplateType.STAFF_PERSON_CLASS_INVALID, sa.getTeam().getInstitution().getId(), sa.getTeam().getId(), updatedStaff.getId(), null, null, false, null, jobExecutionResult, null, null);
			}
		}
		
		// Any field difference flags patients tied to this staff id for CPRS header resync,
		// limited to the original record's sta3n.
		if (!updatedStaff.isEqualsComparingAllFields(staff)) {
			vistaPatientService.flagForCPRSHeaderSyncByCriteria(staff.getId(), null, null, null, null, staff.getSta3n());
		}
		
		return updatedStaff;
		
	}
	
	/**
	 * Returns this staff member's assignments that are active as of now; both alert paths above
	 * read them through this method.
	 */
	private List<StaffAssignment> getCurrentStaffAssignments(Long staffId) {
		final ZonedDateTime now = ZonedDateTime.now();
		final DateCriteria dateCriteria = DateCriteria.activeAsOfDate(now);
		return staffAssignmentDAO.findByCriteria(null, null, null, dateCriteria, staffId, null, null);
	}
}
