/*
 * Maps one row linking a user to a facility where the user works; the user's duty-station set is
 * sorted by compareTo, so this ordering decides which station comes first. The user side is lazy
 * and the facility is eager.
 */
package gov.va.med.ciss.model.security;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A station where a user works; the user's first duty station is where a session starts.
 */
@Entity
@Table(name = "CISS_USER_DUTY_STATION", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "DUTY_STATION_ID"))
@JsonIncludeProperties({ "id", "facility" })
public class DutyStation extends AbstractPCMMPersistent<DutyStation> implements Comparable<DutyStation>
{
	private static final long serialVersionUID = 8190473529934658821L;

	private CISSUser user;
	private VAFacility facility;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CISS_USER_ID", nullable = false)
	public CISSUser getUser()
	{
		return user;
	}

	public void setUser(CISSUser user)
	{
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID", nullable = false)
	public VAFacility getFacility()
	{
		return facility;
	}

	public void setFacility(VAFacility facility)
	{
		this.facility = facility;
	}

	@Override
	public int compareTo(DutyStation o)
	{
		// Compares facilities by station number as text, then by facility id, then by this row's
		// id, with nulls first. For the codes "1000" and "640", "1000" comes first because '1'
		// precedes '6'.
		return new CompareToBuilder()
			.append(getFacility(), o.getFacility())
			.append(getId(), o.getId())
			.toComparison();
	}
}
