package gov.va.med.pcmm.model.lookup.sds;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A VA institution (station or division) from the standard data service (SDS) institution view.
 * Read by PCMM, not written (the rows are seeded); the same rows are read as VAFacility by the security model.
 * Two instances are equal when they have the same id.
 */
@Entity
@Table(name = "STD_INSTITUTION_INDXVIEW", schema = "SDSADM")
@AttributeOverride(name = "id", column = @Column(name = "ID"))
public class Institution extends AbstractPCMMPersistent<Institution> implements Comparable<Institution>
{
	private static final long serialVersionUID = -7786470590766735040L;

	private String stationNumber;
	private String name;
	private String sta3n;
	private Institution parent;
	private Long visnId;
	private ZonedDateTime deactivationDate;

	public Institution()
	{
	}

	/**
	 * A copy of the facility's station (id, station number, name), not read from the database.
	 */
	public Institution(VAFacility facility)
	{
		// The facility identifier becomes the id, so this copy equals the database row with the
		// same id and hashes alike.
		setId(facility.getIdentifier());
		this.stationNumber = facility.getCode();
		this.name = facility.getName();
		// The three-digit number is derived from the station number rather than copied. Parent,
		// VISN and deactivation date stay null, so the copy counts as active.
		this.sta3n = StationsUtil.getThreeDigitStationNumber(facility.getCode());
	}

	@Column(name = "STATIONNUMBER", length = 10, nullable = false)
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	/**
	 * @return the station number, the code of the institution
	 */
	@Transient
	public String getCode()
	{
		return getStationNumber();
	}

	@Column(name = "NAME", length = 200)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the three-digit station number of the VistA system the institution belongs to
	 */
	@Column(name = "STA3N", length = 3)
	public String getSta3n()
	{
		return sta3n;
	}

	public void setSta3n(String sta3n)
	{
		this.sta3n = sta3n;
	}

	/**
	 * @return the parent institution (the station of a division), or null for a station
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PARENT_ID")
	@JsonIgnore
	public Institution getParent()
	{
		return parent;
	}

	public void setParent(Institution parent)
	{
		this.parent = parent;
	}

	/**
	 * @return the id of the institution row of the VISN the institution belongs to
	 */
	@Column(name = "VISN_ID")
	public Long getVisnId()
	{
		return visnId;
	}

	public void setVisnId(Long visnId)
	{
		this.visnId = visnId;
	}

	@Column(name = "DEACTIVATIONDATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getDeactivationDate()
	{
		return deactivationDate;
	}

	public void setDeactivationDate(ZonedDateTime deactivationDate)
	{
		this.deactivationDate = deactivationDate;
	}

	/**
	 * @return whether the institution is not deactivated (now)
	 */
	@Transient
	public boolean isActive()
	{
		// A null date means never deactivated. A future date still counts as active until it
		// passes, and each call reads the current clock.
		return deactivationDate == null || deactivationDate.isAfter(ZonedDateTime.now());
	}

	/**
	 * @return station number and name, as shown to users
	 */
	@Transient
	public String getDisplayName()
	{
		// A null station number or name appears as the text null.
		return getStationNumber() + " - " + getName();
	}

	@Override
	public int compareTo(Institution o)
	{
		// Null station numbers compare as empty, so they sort first. Ties on station number fall
		// back to id, with a null id taken as 0.
		String s1 = getStationNumber() == null ? "" : getStationNumber();
		String s2 = o.getStationNumber() == null ? "" : o.getStationNumber();
		int c = s1.compareTo(s2);
		if (c != 0) {
			return c;
		}
		long i1 = getId() == null ? 0 : getId();
		long i2 = o.getId() == null ? 0 : o.getId();
		return Long.compare(i1, i2);
	}

	@Override
	protected int requiredHashCode()
	{
		// Hashes by id only, in line with equality by id. An instance without an id hashes to 0.
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString()
	{
		return "Institution[" + getStationNumber() + "]";
	}
}
