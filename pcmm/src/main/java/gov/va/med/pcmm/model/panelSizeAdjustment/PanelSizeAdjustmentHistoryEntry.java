/*
 * Records one change of an adjusted model panel size as its own row: when it happened, who made
 * it, and the adjusted size before and after. Each row links lazily to the adjustment it belongs
 * to, and JSON output leaves that link out. The natural order puts the newest change first, so a
 * sorted collection of entries lists the history from the latest back.
 */
package gov.va.med.pcmm.model.panelSizeAdjustment;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * A change of a station's adjusted model panel size: when, by whom, from and to which size.
 */
@Entity
@Table(name = "PANEL_SIZE_ADJUSTMENT_HISTORY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PANEL_SIZE_ADJUSTMENT_HISTORY_ID"))
@JsonIncludeProperties({ "id", "changeDate", "changedBy", "previousAdjustedModelPanelSize", "nextAdjustedModelPanelSize" })
public class PanelSizeAdjustmentHistoryEntry extends AbstractPCMMPersistentWithVersion<PanelSizeAdjustmentHistoryEntry>
	implements Comparable<PanelSizeAdjustmentHistoryEntry>
{
	private static final long serialVersionUID = 4400218893810512425L;

	// Lazily fetched and not nullable, so each entry must point to an adjustment when it is saved.
	private PanelSizeAdjustment panelSizeAdjustment;
	private ZonedDateTime changeDate;
	private String changedBy;
	private Long previousAdjustedModelPanelSize;
	private Long nextAdjustedModelPanelSize;

	/**
	 * Orders the latest change first.
	 */
	@Override
	public int compareTo(PanelSizeAdjustmentHistoryEntry o)
	{
		// Entries that equals treats as the same return 0 before any field is compared.
		if (equals(o)) {
			return 0;
		}
		// The other entry's values come first, which reverses the usual order. For changes at
		// 10:00 and 11:00, the 11:00 entry sorts first. When the times are equal, the higher id
		// comes first, so 9 sorts before 7. Entries without a change date sort after dated ones.
		int c = new CompareToBuilder()
			.append(o.getChangeDate(), getChangeDate())
			.append(o.getId(), getId())
			.toComparison();
		if (c != 0) {
			return c;
		}
		// Distinct entries with the same date and id, such as two unsaved ones, still get a
		// non-zero result, so a sorted set keeps both.
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PANEL_SIZE_ADJUSTMENT_ID", nullable = false)
	public PanelSizeAdjustment getPanelSizeAdjustment()
	{
		return panelSizeAdjustment;
	}

	public void setPanelSizeAdjustment(PanelSizeAdjustment panelSizeAdjustment)
	{
		this.panelSizeAdjustment = panelSizeAdjustment;
	}

	@Column(name = "CHANGE_DATE", nullable = false)
	@Type(type = "persistentDateTime")
	public ZonedDateTime getChangeDate()
	{
		return changeDate;
	}

	public void setChangeDate(ZonedDateTime changeDate)
	{
		this.changeDate = changeDate;
	}

	@Column(name = "CHANGED_BY", length = 100)
	public String getChangedBy()
	{
		return changedBy;
	}

	public void setChangedBy(String changedBy)
	{
		this.changedBy = changedBy;
	}

	@Column(name = "PREVIOUS_ADJUSTED_MODEL_PANEL_SIZE")
	public Long getPreviousAdjustedModelPanelSize()
	{
		return previousAdjustedModelPanelSize;
	}

	public void setPreviousAdjustedModelPanelSize(Long previousAdjustedModelPanelSize)
	{
		this.previousAdjustedModelPanelSize = previousAdjustedModelPanelSize;
	}

	@Column(name = "NEXT_ADJUSTED_MODEL_PANEL_SIZE")
	public Long getNextAdjustedModelPanelSize()
	{
		return nextAdjustedModelPanelSize;
	}

	public void setNextAdjustedModelPanelSize(Long nextAdjustedModelPanelSize)
	{
		this.nextAdjustedModelPanelSize = nextAdjustedModelPanelSize;
	}

	@Override
	public String toString()
	{
		return "PanelSizeAdjustmentHistoryEntry[" + getId() + "]";
	}
}
