package gov.va.med.pcmm.service;

import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;

import javax.resource.ResourceException;

/**
 * Staff: made or refreshed from the station's provider data (VistA, or the EHR tables for an EHR station).
 */
public interface StaffService
{
	public void delete(long staffId);
	public Staff saveStaff(Staff staff);
	/**
	 * Both of these may read the station's provider data, so they declare ResourceException and
	 * ServiceException; saveStaff and delete declare neither.
	 */
	public Staff createOrUpdateStaff(String ienOrCernerId, String firstName, String middleName, String lastName, String stationNumber, Object authToken) throws ResourceException, ServiceException;
	public Staff refreshStaff(Staff staff, String stationNumber, JobExecutionResult jobExecutionResult) throws ResourceException, ServiceException;
}
