/*
 * Maps a row of PCMM.MODEL_TEAM_POSITION: a position that belongs to one model team, with an
 * eagerly loaded team role and a required flag. The owning team is loaded lazily, and its join
 * column may not be null. compareTo gives positions a total order so they can be kept in a sorted
 * set: by team role, then id, then identity hash.
 */
package gov.va.med.pcmm.model.modelTeam;

import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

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
 * A position of a model team: its team role and whether teams of the model must have it.
 */
@Entity
@Table(name = "MODEL_TEAM_POSITION", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "MODEL_TEAM_POSITION_ID"))
@JsonIncludeProperties({ "id", "teamRole", "required" })
public class ModelTeamPosition extends AbstractPCMMPersistentWithVersion<ModelTeamPosition>
	implements Comparable<ModelTeamPosition>
{
	private static final long serialVersionUID = -8306994497213224838L;

	private ModelTeam modelTeam;
	private TeamRole teamRole;
	private boolean required;

	/**
	 * Orders by team role, then id.
	 */
	@Override
	public int compareTo(ModelTeamPosition o)
	{
		// Equal positions must compare as 0, or a sorted set would hold both as separate elements.
		if (equals(o)) {
			return 0;
		}
		int c = new CompareToBuilder()
			.append(getTeamRole(), o.getTeamRole())
			.append(getId(), o.getId())
			.toComparison();
		if (c != 0) {
			return c;
		}
		// Positions with the same role and id would otherwise compare as 0, and a sorted set would
		// drop one of them; two unsaved positions with the same role and null ids are an example.
		// The identity hash keeps both.
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MODEL_TEAM_ID", nullable = false)
	public ModelTeam getModelTeam()
	{
		return modelTeam;
	}

	public void setModelTeam(ModelTeam modelTeam)
	{
		this.modelTeam = modelTeam;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_ROLE_ID")
	public TeamRole getTeamRole()
	{
		return teamRole;
	}

	public void setTeamRole(TeamRole teamRole)
	{
		this.teamRole = teamRole;
	}

	@Column(name = "REQUIRED_IND", nullable = false)
	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	@Override
	public String toString()
	{
		return "ModelTeamPosition[" + getId() + "]";
	}
}
