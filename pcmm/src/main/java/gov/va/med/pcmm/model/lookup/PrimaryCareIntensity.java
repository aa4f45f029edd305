package gov.va.med.pcmm.model.lookup;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.math.BigDecimal;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * The primary care intensity of a station: how much care its primary care patients need compared with the
 * national average (1.00), used to adjust the model panel size of its primary care teams.
 */
@Entity
@Table(name = "PRIMARY_CARE_INTENSITY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PRIMARY_CARE_INTENSITY_ID"))
@JsonIncludeProperties({ "id", "version", "intensity", "institution" })
public class PrimaryCareIntensity extends AbstractPCMMPersistentWithVersion<PrimaryCareIntensity>
{
	private static final long serialVersionUID = -2021384040585000817L;

	private Institution institution;
	private BigDecimal intensity;

	// Eager, so the institution is loaded with the row and serialized with it, as
	// @JsonIncludeProperties lists it.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID", nullable = false)
	public Institution getInstitution()
	{
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	// Nullable. Precision 5 and scale 2 hold up to 999.99; for example, 1.15 means 15% above the
	// national average of 1.00.
	@Column(name = "INTENSITY", precision = 5, scale = 2)
	public BigDecimal getIntensity()
	{
		return intensity;
	}

	public void setIntensity(BigDecimal intensity)
	{
		this.intensity = intensity;
	}
}
