/*
 * Adds no queries; JobExecutionType rows come through the inherited lookups keyed by
 * JobExecutionTypeValue.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.persistence.dao.lookup.JobExecutionTypeDAO;

import org.springframework.stereotype.Repository;

@Repository
public class JobExecutionTypeDAOImpl extends GenericLookupDAOImpl<JobExecutionType, JobExecutionType.JobExecutionTypeValue> implements JobExecutionTypeDAO
{
}
