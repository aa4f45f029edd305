/*
 * Adds no queries; PCMMStatus rows come through the inherited code lookups keyed by
 * PCMMStatusType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;

import org.springframework.stereotype.Repository;

@Repository
public class PcmmStatusDAOImpl extends GenericLookupDAOImpl<PCMMStatus, PCMMStatus.PCMMStatusType> implements PcmmStatusDAO
{
}
