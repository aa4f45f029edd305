/*
 * Persists one station's model panel size for a care type: a base size, an adjusted size, and the
 * worksheet of the last calculation, held as serialized bytes in a LOB column. The mapping reads
 * the annotated getters, so the worksheet object is reached only through transient accessors that
 * convert to and from the protected byte property. JSON output carries only id, institution, care
 * type and the two sizes, never the worksheet.
 */
package gov.va.med.pcmm.model.panelSizeAdjustment;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.SerializationUtils;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A station's model panel size for a care type: the base size and the size as adjusted by the station,
 * with the worksheet of the last calculation (kept serialized).
 */
@Entity
@Table(name = "PANEL_SIZE_ADJUSTMENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PANEL_SIZE_ADJUSTMENT_ID"))
@JsonIncludeProperties({ "id", "institution", "careType", "baseModelPanelSize", "adjustedModelPanelSize" })
public class PanelSizeAdjustment extends AbstractPCMMPersistentWithVersion<PanelSizeAdjustment>
{
	private static final long serialVersionUID = -1954640606386553563L;

	private Institution institution;
	private CareType careType;
	private Long baseModelPanelSize;
	private Long adjustedModelPanelSize;
	// Holds only the serialized form of the worksheet; null means no worksheet is stored.
	private byte[] panelSizeWorksheetBytes;

	/**
	 * @return the worksheet of the last panel size calculation, or null if there is none
	 */
	@Transient
	public Serializable getPanelSizeWorksheet()
	{
		// Deserializes on every call, so each call returns a new object; changing that object does
		// not change what is stored unless it is passed back to setPanelSizeWorksheet.
		return panelSizeWorksheetBytes == null ? null : SerializationUtils.deserialize(panelSizeWorksheetBytes);
	}

	public void setPanelSizeWorksheet(Serializable panelSizeWorksheet)
	{
		// Serializes at once, so later changes to the passed object are not captured; the object
		// and everything it reaches must be Serializable, or SerializationUtils throws.
		this.panelSizeWorksheetBytes = panelSizeWorksheet == null ? null : SerializationUtils.serialize(panelSizeWorksheet);
	}

	// The join column is not nullable, so an adjustment needs an institution before it is saved;
	// the care type below is required the same way.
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

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_CARE_TYPE_ID", nullable = false)
	public CareType getCareType()
	{
		return careType;
	}

	public void setCareType(CareType careType)
	{
		this.careType = careType;
	}

	@Column(name = "BASE_MODEL_PANEL_SIZE")
	public Long getBaseModelPanelSize()
	{
		return baseModelPanelSize;
	}

	public void setBaseModelPanelSize(Long baseModelPanelSize)
	{
		this.baseModelPanelSize = baseModelPanelSize;
	}

	@Column(name = "ADJUSTED_MODEL_PANEL_SIZE")
	public Long getAdjustedModelPanelSize()
	{
		return adjustedModelPanelSize;
	}

	public void setAdjustedModelPanelSize(Long adjustedModelPanelSize)
	{
		this.adjustedModelPanelSize = adjustedModelPanelSize;
	}

	// Protected so the mapping can read and write the raw bytes while callers use the transient
	// worksheet accessors.
	@Lob
	@Column(name = "PANEL_SIZE_WORKSHEET")
	protected byte[] getPanelSizeWorksheetBytes()
	{
		return panelSizeWorksheetBytes;
	}

	protected void setPanelSizeWorksheetBytes(byte[] panelSizeWorksheetBytes)
	{
		this.panelSizeWorksheetBytes = panelSizeWorksheetBytes;
	}

	@Override
	public String toString()
	{
		return "PanelSizeAdjustment[" + getId() + "]";
	}
}
