package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.persistence.dao.GenericSortedWithIenDAO;

/**
 * Base of the DAOs of entities that VistA also holds under an IEN; the subclass finds by and clears the IEN.
 */
public abstract class GenericHibernateSortedWithIenDAOImpl<T> extends GenericHibernateSortedDAOImpl<T> implements GenericSortedWithIenDAO<T>
{
}
