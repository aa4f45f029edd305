package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the team focus lookup.
 */
public interface FocusDAO extends LookupDAO<Focus, Focus.FocusType>
{
}
