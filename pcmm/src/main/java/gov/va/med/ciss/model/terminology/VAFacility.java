package gov.va.med.ciss.model.terminology;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A VA facility (station) as the security model and the session see it: a read-only view of the rows
 * of the SDS institution view that Institution maps, with the same id.
 */
@Entity
@Immutable
@Table(name = "STD_INSTITUTION_INDXVIEW", schema = "SDSADM")
@JsonIncludeProperties({ "identifier", "code", "name", "visnId", "facilityType" })
public class VAFacility implements Serializable, Comparable<VAFacility>
{
	private static final long serialVersionUID = 1722591524437963069L;

	private Long identifier;
	private String code;
	private String name;
	private Long visnId;
	private VAFacilityType facilityType;

	/**
	 * @return the id, the same as the Institution's
	 */
	@Id
	@Column(name = "ID")
	public Long getIdentifier()
	{
		return identifier;
	}

	// Setters are protected because values come from the view: the columns are neither inserted
	// nor updated, and @Immutable stops Hibernate writing changes back.
	protected void setIdentifier(Long identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * @return the station number
	 */
	@Column(name = "STATIONNUMBER", insertable = false, updatable = false)
	public String getCode()
	{
		return code;
	}

	protected void setCode(String code)
	{
		this.code = code;
	}

	@Column(name = "NAME", insertable = false, updatable = false)
	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the id of the institution row of the facility's VISN, or null
	 */
	@Column(name = "VISN_ID", insertable = false, updatable = false)
	public Long getVisnId()
	{
		return visnId;
	}

	protected void setVisnId(Long visnId)
	{
		this.visnId = visnId;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "FACILITYTYPE_ID", insertable = false, updatable = false)
	public VAFacilityType getFacilityType()
	{
		return facilityType;
	}

	protected void setFacilityType(VAFacilityType facilityType)
	{
		this.facilityType = facilityType;
	}

	/**
	 * Orders by station number, then id (as Institution does).
	 */
	@Override
	public int compareTo(VAFacility o)
	{
		// A null station number counts as "", so it sorts before any code. Comparison is by
		// characters, not numbers: "5000" comes before "500A" because '0' < 'A'.
		String s1 = getCode() == null ? "" : getCode();
		String s2 = o.getCode() == null ? "" : o.getCode();
		int c = s1.compareTo(s2);
		if (c != 0) {
			return c;
		}
		// A null id counts as 0 and breaks ties only between equal codes.
		long i1 = getIdentifier() == null ? 0 : getIdentifier();
		long i2 = o.getIdentifier() == null ? 0 : o.getIdentifier();
		return Long.compare(i1, i2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof VAFacility)) {
			return false;
		}
		VAFacility other = (VAFacility) o;
		// Identity is the id alone, matching Institution rows with the same id. A facility with a
		// null id equals only itself. SecurityServiceImpl relies on this to find facilities loaded
		// separately in its HashMap.
		return getIdentifier() != null && getIdentifier().equals(other.getIdentifier());
	}

	@Override
	public int hashCode()
	{
		// Kept consistent with equals: same id, same hash; a null id hashes to 0.
		return getIdentifier() == null ? 0 : getIdentifier().hashCode();
	}

	@Override
	public String toString()
	{
		return "VAFacility[" + getCode() + "]";
	}
}
