package gov.va.med.pcmm.persistence;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * Base of every PCMM entity: a generated Long id (property access; each entity names its id column with
 * an AttributeOverride of "id") and equality through requiredEquals / requiredHashCode.
 * By default two instances are equal when they are the same object or both are saved with the same id.
 */
@MappedSuperclass
public abstract class AbstractPCMMPersistent<T extends AbstractPCMMPersistent<T>> implements Serializable
{
	private static final long serialVersionUID = -3305853862432361498L;

	private Long id;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * @return true once the entity has been saved (it has an id)
	 */
	@Transient
	public boolean isPersistent()
	{
		return getId() != null;
	}

	/**
	 * @return the id of the given entity, or null if there is no entity
	 */
	protected static Long nullSafeGetId(AbstractPCMMPersistent<?> o)
	{
		return o == null ? null : o.getId();
	}

	/**
	 * Equality of two instances of the same entity class; by default the same saved id.
	 */
	protected boolean requiredEquals(T o)
	{
		// A null id never matches, so an unsaved entity equals only itself, through the identity
		// check in equals.
		return getId() != null && getId().equals(o.getId());
	}

	/**
	 * Hash code matching requiredEquals; by default one value per class, so that it does not change
	 * when the entity is saved.
	 */
	protected int requiredHashCode()
	{
		// A constant hash keeps an entity in the same hash bucket before and after it gets its id.
		// The cost is that all entities of a class share one bucket.
		return 31;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Accepts either class being a subclass of the other, so a Hibernate proxy, which
		// subclasses the entity, can equal the loaded entity.
		if (!getClass().isAssignableFrom(o.getClass()) && !o.getClass().isAssignableFrom(getClass())) {
			return false;
		}
		return requiredEquals((T) o);
	}

	@Override
	public int hashCode()
	{
		return requiredHashCode();
	}
}
