package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the job execution type lookup.
 */
public interface JobExecutionTypeDAO extends LookupDAO<JobExecutionType, JobExecutionType.JobExecutionTypeValue>
{
}
