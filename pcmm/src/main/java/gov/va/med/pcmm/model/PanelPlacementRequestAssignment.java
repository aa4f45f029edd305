/*
 * Maps one row of PCMM.PANEL_PLACEMENT_REQUEST_ASSIGN as a versioned entity that links one patient
 * to one institution. Both join columns are declared not null, so both must be set before the row
 * is saved.
 */
package gov.va.med.pcmm.model;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A patient's pending request for placement on a panel at a station.
 */
@Entity
@Table(name = "PANEL_PLACEMENT_REQUEST_ASSIGN", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PANEL_PLACEMENT_REQUEST_ASSIGN_ID"))
public class PanelPlacementRequestAssignment extends AbstractPCMMPersistentWithVersion<PanelPlacementRequestAssignment>
{
	private static final long serialVersionUID = 2652640271766785817L;

	private Patient patient;
	private Institution institution;

	/**
	 * Lazy: the patient is loaded on first access, which needs an open persistence context, while
	 * the institution below is fetched with every load of the request.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID", nullable = false)
	public Patient getPatient()
	{
		return patient;
	}

	public void setPatient(Patient patient)
	{
		this.patient = patient;
	}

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
}
