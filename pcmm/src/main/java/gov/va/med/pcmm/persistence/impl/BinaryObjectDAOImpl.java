/*
 * Spring repository for BinaryObject that adds no members, so all of its finding, saving and
 * deleting comes from the generic base.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.BinaryObject;
import gov.va.med.pcmm.persistence.dao.BinaryObjectDAO;

import org.springframework.stereotype.Repository;

@Repository
public class BinaryObjectDAOImpl extends GenericHibernateSortedDAOImpl<BinaryObject> implements BinaryObjectDAO
{
}
