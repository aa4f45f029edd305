package gov.va.med.pcmm.model.modelTeam;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.SortNatural;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * The model of a team of a care type and focus: the positions (team roles) such a team has, and which of
 * them are required. A model with no station is the national model; a station may have its own.
 */
@Entity
@Table(name = "MODEL_TEAM", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "MODEL_TEAM_ID"))
@JsonIncludeProperties({ "id", "careType", "focus", "institution", "modelTeamPositions" })
public class ModelTeam extends AbstractPCMMPersistentWithVersion<ModelTeam>
{
	private static final long serialVersionUID = 7800468232102867343L;

	private CareType careType;
	private Focus focus;
	private Institution institution;
	private SortedSet<ModelTeamPosition> modelTeamPositions;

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

	// The focus column has no not-null constraint, so a model may exist for a care type with no
	// focus.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_FOCUS_ID")
	public Focus getFocus()
	{
		return focus;
	}

	public void setFocus(Focus focus)
	{
		this.focus = focus;
	}

	/**
	 * @return the station of the model, or null for the national model
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID")
	public Institution getInstitution()
	{
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	// Positions are saved and deleted with the model, and a position that leaves this set is
	// deleted. The set keeps ModelTeamPosition.compareTo order, so changing a position's role or
	// id while it is in the set leaves it out of place.
	@OneToMany(mappedBy = "modelTeam", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@SortNatural
	public SortedSet<ModelTeamPosition> getModelTeamPositions()
	{
		// Created empty on first read so a new model can take positions. On a loaded model, add
		// and remove through this set rather than replacing it, since orphan removal works on the
		// collection Hibernate loaded.
		if (modelTeamPositions == null) {
			modelTeamPositions = new TreeSet<>();
		}
		return modelTeamPositions;
	}

	public void setModelTeamPositions(SortedSet<ModelTeamPosition> modelTeamPositions)
	{
		this.modelTeamPositions = modelTeamPositions;
	}

	@Override
	public String toString()
	{
		return "ModelTeam[" + getId() + "]";
	}
}
