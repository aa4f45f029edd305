package gov.va.med.pcmm.model.lookup;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

/**
 * A lookup whose rows can be retired: the ACTIVE_IND flag ('Y'/'N') says whether a row may still be chosen.
 */
@MappedSuperclass
public abstract class AbstractActiveLookup<T extends AbstractActiveLookup<T, E>, E extends Enum<E> & LookupType> extends AbstractLookup<T, E>
{
	private static final long serialVersionUID = -4436590880931283325L;

	/**
	 * New rows start active; the non-null column always holds 'Y' or 'N', mapped to this flag by
	 * the yes_no type.
	 */
	private boolean active = true;

	@Column(name = "ACTIVE_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
