/*
 * JPA lookup entity for alert kinds, mapped to PCM_STD_ALERT_TEMPLATE, whose nested enum lists the
 * known codes. AbstractLookup.getLookupType uses lookupTypeClass to turn a row's CODE into the
 * matching constant. Equality and hashing go by that code alone, and rows sort by sort order, then
 * code.
 */
package gov.va.med.pcmm.model.alert.template;

import gov.va.med.pcmm.model.lookup.AbstractLookup;
import gov.va.med.pcmm.model.lookup.LookupType;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * The kind of an alert: its code, name and, as description, the text an alert of this kind shows when
 * no message is given for it.
 */
@Entity
@Table(name = "PCM_STD_ALERT_TEMPLATE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_ALERT_TEMPLATE_ID"))
@JsonIncludeProperties({ "id", "code", "name", "description" })
public class AlertTemplate extends AbstractLookup<AlertTemplate, AlertTemplate.AlertTemplateType>
{
	private static final long serialVersionUID = -3512402358004812616L;

	/**
	 * The codes of the PCM_STD_ALERT_TEMPLATE table.
	 */
	public enum AlertTemplateType implements LookupType
	{
		/**
		 * Each constant's string must equal a CODE value in the table, and constant names differ
		 * from their codes: MULTIPCP_REQUEST_RELOCATION_COMPLETED has the code MPCP_RELOCATION.
		 * Renaming either side breaks the match, and getLookupType then returns null for that row.
		 */
		MULTIPCP_REQUEST_ACTION_NEEDED("MPCP_ACTION_NEEDED"),
		MULTIPCP_REQUEST_CHANGE("MPCP_CHANGE"),
		MULTIPCP_REQUEST_APPROVED("MPCP_APPROVED"),
		MULTIPCP_REQUEST_OVERALL_APPROVED("MPCP_OVERALL_APPROVED"),
		MULTIPCP_REQUEST_DENIED("MPCP_DENIED"),
		MULTIPCP_REQUEST_CANCELED("MPCP_CANCELED"),
		MULTIPCP_REQUEST_RELOCATION_COMPLETED("MPCP_RELOCATION"),
		MULTIPCP_REQUEST_RELOCATION_COMPLETED_INFORMATIONAL("MPCP_RELOCATION_INFO"),
		MULTIPCP_REQUEST_APPROVER_ESCALATION("MPCP_APPROVER_ESC"),
		MULTIPCP_REQUEST_VISN_ESCALATION("MPCP_VISN_ESC"),
		MULTIPCP_REQUEST_NATIONAL_ESCALATION("MPCP_NATIONAL_ESC"),
		POSITIONS_CREATED_BASED_ON_MODEL("POSITIONS_FROM_MODEL"),
		MODEL_UPDATED_RECONCILE_TEAM("MODEL_UPDATED"),
		STAFF_PERSON_CLASS_INVALID("STAFF_PERSON_CLASS"),
		STAFF_TERMINATED("STAFF_TERMINATED"),
		TVC_ROLE_REMOVED("TVC_ROLE_REMOVED"),
		PATIENT_BATCH_COMPLETED("PATIENT_BATCH"),
		PATIENT_PANEL_PLACEMENT_CREATED_OR_UPDATED("PANEL_PLACEMENT"),
		SURVIVING_PATIENT_MVI_MOVE_PROCESSED("MVI_MOVE_SURVIVING"),
		DEPRECATED_PATIENT_MVI_MOVE_PROCESSED("MVI_MOVE_DEPRECATED"),
		SURVIVING_PATIENT_MVI_MERGE_PROCESSED("MVI_MERGE_SURVIVING"),
		DEPRECATED_PATIENT_MVI_MERGE_PROCESSED("MVI_MERGE_DEPRECATED"),
		PATIENT_INACTIVATED_DUE_TO_DEATH("PATIENT_DEATH"),
		PATIENT_REACTIVATED_DUE_TO_DEATH_REVOCATION("PATIENT_DEATH_REVOKED");

		private final String code;

		private AlertTemplateType(String code)
		{
			this.code = code;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	// Tells AbstractLookup which enum to search when it resolves this row's code.
	@Override
	protected Class<AlertTemplateType> lookupTypeClass()
	{
		return AlertTemplateType.class;
	}
}
