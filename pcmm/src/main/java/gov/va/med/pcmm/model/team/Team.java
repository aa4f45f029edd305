package gov.va.med.pcmm.model.team;

import gov.va.med.pcmm.model.BinaryObject;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.CapacityCalculationType;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;
import gov.va.med.pcmm.util.TimelineUtil;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;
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
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.SortNatural;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A care team at a station: its care type and focus, capacity, points of contact, its positions, and its
 * status timeline (ACTIVE / INACTIVE from effective dates on). The validation flags tell the background
 * validation which teams to check and whether VistA must be updated afterwards.
 */
@Entity
@Table(name = "TEAM", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_ID"))
public class Team extends AbstractPCMMPersistentWithVersion<Team> implements Comparable<Team>
{
	private static final long serialVersionUID = 4350853411012393347L;

	private String name;
	private String description;
	private Institution institution;
	/**
	 * setInstitutionAndSta3n copies this from the institution, while setInstitution alone leaves
	 * it unchanged.
	 */
	private String sta3n;
	private String ien;
	private CareType careType;
	private Focus focus;
	private Focus focus2;
	private boolean teamClosed;
	/**
	 * Starts at 0 so a new team has a capacity. The column is nullable, so a loaded team may still
	 * hold null.
	 */
	private Long modeledCapacity = 0L;
	private Long capacityOverride;
	private String capacityOverrideReason;
	private boolean allowOverride;
	private String adminPocName;
	private String adminPocEmail;
	private String adminPocPhoneNumber;
	private String clinicalPocName;
	private String clinicalPocEmail;
	private String clinicalPocPhoneNumber;
	private boolean validationNeeded;
	private boolean syncNeededAfterValidation;
	private BinaryObject lastValidationErrorObj;
	private String lastValidationErrorStr;
	private ZonedDateTime lastVistaSyncDate;
	private BinaryObject lastUpdatedByVistaAuthToken;
	private SortedSet<TeamStatusTimelineEvent> timeline;
	private Set<Position> positions;

	@Column(name = "TEAM_NAME", length = 100, nullable = false)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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

	/**
	 * Sets the institution and the three-digit station number of the team from it.
	 */
	public void setInstitutionAndSta3n(Institution institution)
	{
		setInstitution(institution);
		// A null institution clears the station number too, which keeps both fields in step.
		setSta3n(institution == null ? null : institution.getSta3n());
	}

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
	 * @return the team's internal entry number in VistA, once synchronized
	 */
	@Column(name = "IEN", length = 30)
	public String getIen()
	{
		return ien;
	}

	public void setIen(String ien)
	{
		this.ien = ien;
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

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_FOCUS2_ID")
	public Focus getFocus2()
	{
		return focus2;
	}

	public void setFocus2(Focus focus2)
	{
		this.focus2 = focus2;
	}

	/**
	 * @return the focus, and the second focus after a slash if there is one
	 */
	@Transient
	public String getDualFocusDisplay()
	{
		// Either focus may be null. With none set the result is null, and with only the second set
		// it is that name alone. Focus "A" with second "B" gives "A / B".
		if (focus == null) {
			return focus2 == null ? null : focus2.getName();
		}
		return focus2 == null ? focus.getName() : focus.getName() + " / " + focus2.getName();
	}

	/**
	 * @return whether the team is closed to new patient assignments
	 */
	@Column(name = "TEAM_CLOSED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isTeamClosed()
	{
		return teamClosed;
	}

	public void setTeamClosed(boolean teamClosed)
	{
		this.teamClosed = teamClosed;
	}

	@Column(name = "MODELED_CAPACITY")
	public Long getModeledCapacity()
	{
		return modeledCapacity;
	}

	public void setModeledCapacity(Long modeledCapacity)
	{
		this.modeledCapacity = modeledCapacity;
	}

	/**
	 * @return the capacity entered in place of the modeled one (used when an override is allowed)
	 */
	@Column(name = "ADJUSTED_OVERRIDE_CAPACITY")
	public Long getCapacityOverride()
	{
		return capacityOverride;
	}

	public void setCapacityOverride(Long capacityOverride)
	{
		this.capacityOverride = capacityOverride;
	}

	@Column(name = "CAPACITY_OVERRIDE_REASON", length = 500)
	public String getCapacityOverrideReason()
	{
		return capacityOverrideReason;
	}

	public void setCapacityOverrideReason(String capacityOverrideReason)
	{
		this.capacityOverrideReason = capacityOverrideReason;
	}

	@Column(name = "ALLOW_OVERRIDE_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isAllowOverride()
	{
		return allowOverride;
	}

	public void setAllowOverride(boolean allowOverride)
	{
		this.allowOverride = allowOverride;
	}

	/**
	 * @return the number of patients the team may have: the override capacity when an override is allowed
	 * and entered, else the modeled capacity
	 */
	@Transient
	public long getFinalCapacity()
	{
		// The override counts only when it is allowed and entered. Allowed with override 1200 and
		// modeled 1000 gives 1200, while not allowed or a null override gives 1000.
		if (allowOverride && capacityOverride != null) {
			return capacityOverride.longValue();
		}
		// A null modeled capacity counts as 0.
		return modeledCapacity == null ? 0 : modeledCapacity.longValue();
	}

	/**
	 * @return MODELED for primary care teams (capacity from the station's model), else ENTERED
	 */
	@Transient
	public CapacityCalculationType getCapacityCalculationType()
	{
		// A null care type counts as not primary care, so it gives ENTERED.
		return careType != null && careType.isPrimaryCare() ? CapacityCalculationType.MODELED : CapacityCalculationType.ENTERED;
	}

	@Column(name = "ADMIN_POC_NAME", length = 100)
	public String getAdminPocName()
	{
		return adminPocName;
	}

	public void setAdminPocName(String adminPocName)
	{
		this.adminPocName = adminPocName;
	}

	@Column(name = "ADMIN_POC_EMAIL", length = 100)
	public String getAdminPocEmail()
	{
		return adminPocEmail;
	}

	public void setAdminPocEmail(String adminPocEmail)
	{
		this.adminPocEmail = adminPocEmail;
	}

	@Column(name = "ADMIN_POC_PHONE_NUMBER", length = 50)
	public String getAdminPocPhoneNumber()
	{
		return adminPocPhoneNumber;
	}

	public void setAdminPocPhoneNumber(String adminPocPhoneNumber)
	{
		this.adminPocPhoneNumber = adminPocPhoneNumber;
	}

	@Column(name = "CLINICAL_POC_NAME", length = 100)
	public String getClinicalPocName()
	{
		return clinicalPocName;
	}

	public void setClinicalPocName(String clinicalPocName)
	{
		this.clinicalPocName = clinicalPocName;
	}

	@Column(name = "CLINICAL_POC_EMAIL", length = 100)
	public String getClinicalPocEmail()
	{
		return clinicalPocEmail;
	}

	public void setClinicalPocEmail(String clinicalPocEmail)
	{
		this.clinicalPocEmail = clinicalPocEmail;
	}

	@Column(name = "CLINICAL_POC_PHONE_NUMBER", length = 50)
	public String getClinicalPocPhoneNumber()
	{
		return clinicalPocPhoneNumber;
	}

	public void setClinicalPocPhoneNumber(String clinicalPocPhoneNumber)
	{
		this.clinicalPocPhoneNumber = clinicalPocPhoneNumber;
	}

	/**
	 * @return whether the background validation must check the team
	 */
	@Column(name = "VALIDATION_NEEDED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isValidationNeeded()
	{
		return validationNeeded;
	}

	public void setValidationNeeded(boolean validationNeeded)
	{
		this.validationNeeded = validationNeeded;
	}

	/**
	 * @return whether the team must be sent to VistA once it validates
	 */
	@Column(name = "SYNC_NEEDED_AFTER_VALIDATION_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isSyncNeededAfterValidation()
	{
		return syncNeededAfterValidation;
	}

	public void setSyncNeededAfterValidation(boolean syncNeededAfterValidation)
	{
		this.syncNeededAfterValidation = syncNeededAfterValidation;
	}

	/**
	 * @return the stored result of the last validation that failed, or null
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "LAST_VALIDATION_ERROR_ID")
	@JsonIgnore
	public BinaryObject getLastValidationErrorObj()
	{
		return lastValidationErrorObj;
	}

	/**
	 * With the PERSIST and MERGE cascade on the getter, a new BinaryObject set here is saved along
	 * with the team.
	 */
	public void setLastValidationErrorObj(BinaryObject lastValidationErrorObj)
	{
		this.lastValidationErrorObj = lastValidationErrorObj;
	}

	/**
	 * @return the result of the last validation that failed, or null
	 */
	@Transient
	@JsonIgnore
	public <V> V getLastValidationError()
	{
		// V is inferred from the caller's target type, and nothing here checks the stored object's
		// type.
		return lastValidationErrorObj == null ? null : lastValidationErrorObj.<V>getObject();
	}

	@Column(name = "LAST_VALIDATION_ERROR_STR", length = 4000)
	public String getLastValidationErrorStr()
	{
		return lastValidationErrorStr;
	}

	public void setLastValidationErrorStr(String lastValidationErrorStr)
	{
		this.lastValidationErrorStr = lastValidationErrorStr;
	}

	@Column(name = "LAST_VISTA_SYNC_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getLastVistaSyncDate()
	{
		return lastVistaSyncDate;
	}

	public void setLastVistaSyncDate(ZonedDateTime lastVistaSyncDate)
	{
		this.lastVistaSyncDate = lastVistaSyncDate;
	}

	/**
	 * @return the VistA sign-in of the user whose change asked for the VistA update (stored serialized)
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "LAST_UPDATED_BY_VISTA_AUTH_TOKEN_ID")
	@JsonIgnore
	public BinaryObject getLastUpdatedByVistaAuthToken()
	{
		return lastUpdatedByVistaAuthToken;
	}

	/**
	 * The same cascade saves the BinaryObject built by flagForValidationAndVistaUpdate along with
	 * the team.
	 */
	public void setLastUpdatedByVistaAuthToken(BinaryObject lastUpdatedByVistaAuthToken)
	{
		this.lastUpdatedByVistaAuthToken = lastUpdatedByVistaAuthToken;
	}

	/**
	 * Marks the team for the background validation, and if updateVistaAfterValidation, for a VistA update after it;
	 * clears the last validation error. A VistA sign-in given is kept for that update.
	 */
	public void flagForValidationAndVistaUpdate(boolean updateVistaAfterValidation, Serializable vistaAuthToken)
	{
		setValidationNeeded(true);
		// A false flag does not clear an earlier request, so a pending VistA update survives a
		// later validation-only flag.
		if (updateVistaAfterValidation) {
			setSyncNeededAfterValidation(true);
		}
		// Both error fields are cleared together, so they stay in step until the next validation
		// sets them.
		setLastValidationErrorObj(null);
		setLastValidationErrorStr(null);
		// A null token keeps the token stored earlier rather than erasing it.
		if (vistaAuthToken != null) {
			setLastUpdatedByVistaAuthToken(new BinaryObject(vistaAuthToken));
		}
	}

	/**
	 * @return the status events of the team, by effective date
	 */
	@OneToMany(mappedBy = "team", fetch = FetchType.LAZY)
	@SortNatural
	@JsonIgnore
	public SortedSet<TeamStatusTimelineEvent> getTimeline()
	{
		if (timeline == null) {
			timeline = new TreeSet<>();
		}
		return timeline;
	}

	public void setTimeline(SortedSet<TeamStatusTimelineEvent> timeline)
	{
		this.timeline = timeline;
	}

	/**
	 * @return whether the status in effect at the date is ACTIVE
	 */
	public boolean isActiveAsOfDate(ZonedDateTime date)
	{
		return TimelineUtil.isStatusActiveAsOfDate(getTimeline(), date);
	}

	@Transient
	@JsonIgnore
	public boolean isCurrentlyActive()
	{
		// Reads the clock on every call, like Position.isCurrentlyActive.
		return isActiveAsOfDate(ZonedDateTime.now());
	}

	@OneToMany(mappedBy = "team", fetch = FetchType.LAZY)
	@JsonIgnore
	public Set<Position> getPositions()
	{
		if (positions == null) {
			positions = new HashSet<>();
		}
		return positions;
	}

	public void setPositions(Set<Position> positions)
	{
		this.positions = positions;
	}

	/**
	 * @return the positions, by role and description
	 */
	@Transient
	@JsonIgnore
	public SortedSet<Position> getSortedPositions()
	{
		// Returns a fresh copy on each call. Adding to or removing from the result does not change
		// the team's positions.
		return new TreeSet<>(getPositions());
	}

	/**
	 * @return the position marked as the team's primary contact that is active now (else any so marked), or null
	 */
	@Transient
	@JsonIgnore
	public Position getPrimaryTeamContactPosition()
	{
		Position result = null;
		// The walk follows role and description order. The first currently active primary contact
		// wins, and the fallback is the first inactive one so marked.
		for (Position p : getSortedPositions()) {
			if (p.isPrimaryTeamContact()) {
				if (p.isCurrentlyActive()) {
					return p;
				}
				if (result == null) {
					result = p;
				}
			}
		}
		return result;
	}

	/**
	 * The staff assignments of the team's positions that match every criterion given (null: any).
	 *
	 * @param staffId the staff member
	 * @param activeAsOfDate the date the assignment must hold at
	 * @param positionId the position
	 * @param primaryCarePosition whether the position's role is (or is not) the primary care provider role
	 * @param primaryTeamContact whether the position is (or is not) the team's primary contact
	 * @param teamRoles the roles one of which the position must have
	 * @return the assignments, by start date
	 */
	public SortedSet<StaffAssignment> getStaffAssignmentsForCriteria(Long staffId, ZonedDateTime activeAsOfDate, Long positionId,
		Boolean primaryCarePosition, Boolean primaryTeamContact, Set<TeamRole.TeamRoleType> teamRoles)
	{
		// Assignments from all matching positions are merged into one start-date order.
		SortedSet<StaffAssignment> result = new TreeSet<>();
		for (Position p : getPositions()) {
			if (positionId != null && !positionId.equals(p.getId())) {
				continue;
			}
			TeamRole role = p.getTeamRole();
			// A position without a role counts as not primary care, so it matches only when
			// primaryCarePosition is false.
			if (primaryCarePosition != null && (role != null && role.isPrimaryCarePosition()) != primaryCarePosition.booleanValue()) {
				continue;
			}
			if (primaryTeamContact != null && p.isPrimaryTeamContact() != primaryTeamContact.booleanValue()) {
				continue;
			}
			// When teamRoles is given, a position without a role never matches, and an empty set
			// matches nothing.
			if (teamRoles != null && (role == null || !teamRoles.contains(role.getLookupType()))) {
				continue;
			}
			// The date filters both the position's status here and each assignment's interval
			// below.
			if (activeAsOfDate != null && !p.isActiveAsOfDate(activeAsOfDate)) {
				continue;
			}
			for (StaffAssignment sa : p.getStaffTimeline()) {
				// When staffId is given, assignments without a staff member are skipped.
				if (staffId != null && (sa.getStaff() == null || !staffId.equals(sa.getStaff().getId()))) {
					continue;
				}
				if (activeAsOfDate != null && !sa.isTimelineActiveAsOfDate(activeAsOfDate)) {
					continue;
				}
				result.add(sa);
			}
		}
		return result;
	}

	/**
	 * Teams sort by name, then station number, then id.
	 */
	@Override
	public int compareTo(Team o)
	{
		if (this == o) {
			return 0;
		}
		// Null names and missing station numbers sort first. The id then separates teams with the
		// same name and station.
		int c = new CompareToBuilder()
			.append(name, o.getName())
			.append(institution == null ? null : institution.getStationNumber(), o.getInstitution() == null ? null : o.getInstitution().getStationNumber())
			.append(getId(), o.getId())
			.toComparison();
		// Distinct instances tied on every key fall back to identity hash, so a TreeSet keeps
		// both. That order can differ between runs.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@Override
	public String toString()
	{
		return "Team[" + getId() + ", " + getName() + "]";
	}
}
