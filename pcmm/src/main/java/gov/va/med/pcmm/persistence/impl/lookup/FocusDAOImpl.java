/*
 * Adds no queries of its own; Focus rows are read through the inherited code-based lookups keyed
 * by FocusType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.persistence.dao.lookup.FocusDAO;

import org.springframework.stereotype.Repository;

@Repository
public class FocusDAOImpl extends GenericLookupDAOImpl<Focus, Focus.FocusType> implements FocusDAO
{
}
