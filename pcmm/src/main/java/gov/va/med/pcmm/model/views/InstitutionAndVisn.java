package gov.va.med.pcmm.model.views;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * An institution with the VISN it belongs to (its own VISN_ID, else its parent's), read from the SDS
 * institution view, where each VISN is an institution row too. Read only.
 */
@Entity
@Immutable
@Subselect(
	"select i.ID as STATION_ID, i.STATIONNUMBER as STATION_NUMBER, v.ID as VISN_ID, v.NAME as VISN_NAME"
	+ " from SDSADM.STD_INSTITUTION_INDXVIEW i"
	+ " left join SDSADM.STD_INSTITUTION_INDXVIEW p on p.ID = i.PARENT_ID"
	+ " left join SDSADM.STD_INSTITUTION_INDXVIEW v on v.ID = coalesce(i.VISN_ID, p.VISN_ID)")
@Synchronize("SDSADM.STD_INSTITUTION_INDXVIEW")
public class InstitutionAndVisn implements Serializable
{
	private static final long serialVersionUID = -8236009669917101571L;

	/**
	 * STATION_ID alone is the id, so each institution must come out of the subselect as exactly
	 * one row.
	 */
	private Long stationId;
	private String stationNumber;
	/**
	 * Null when neither the institution nor its parent has a VISN_ID; the left joins keep the
	 * institution anyway. Only one level of parent is looked at.
	 */
	private Long visnId;
	private String visnName;

	/**
	 * @return the id of the institution
	 */
	@Id
	@Column(name = "STATION_ID")
	public Long getStationId()
	{
		return stationId;
	}

	public void setStationId(Long stationId)
	{
		this.stationId = stationId;
	}

	@Column(name = "STATION_NUMBER")
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	@Column(name = "VISN_ID")
	public Long getVisnId()
	{
		return visnId;
	}

	public void setVisnId(Long visnId)
	{
		this.visnId = visnId;
	}

	/**
	 * @return the name of the VISN, e.g. "VISN 23"
	 */
	@Column(name = "VISN_NAME")
	public String getVisnName()
	{
		return visnName;
	}

	public void setVisnName(String visnName)
	{
		this.visnName = visnName;
	}
}
