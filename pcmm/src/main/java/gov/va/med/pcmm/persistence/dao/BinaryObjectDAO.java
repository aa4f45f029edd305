package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.BinaryObject;

/**
 * DAO of the stored serialized objects (a team's last validation error, ...).
 */
public interface BinaryObjectDAO extends GenericSortedDAO<BinaryObject>
{
}
