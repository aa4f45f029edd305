/*
 * Adds no queries; Gender rows come through the inherited code lookups keyed by the GenderType
 * enum.
 */
package gov.va.med.pcmm.persistence.impl.lookup.sds;

import gov.va.med.pcmm.model.lookup.sds.Gender;
import gov.va.med.pcmm.persistence.dao.lookup.sds.GenderDAO;
import gov.va.med.pcmm.persistence.impl.lookup.GenericLookupDAOImpl;

import org.springframework.stereotype.Repository;

@Repository
public class GenderDAOImpl extends GenericLookupDAOImpl<Gender, Gender.GenderType> implements GenderDAO
{
}
