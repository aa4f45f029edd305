-- PCMM seed data, run after Hibernate has made the schema.

-- Database-side logic of the PCMM schema, as H2 triggers (Java classes in gov.va.med.pcmm.persistence.h2):
-- the computed status of a patient assignment, and the change histories of teams and positions.
CREATE TRIGGER PCMM.TEAM_PATIENT_ASSIGN_STATUS_TRG BEFORE INSERT, UPDATE ON PCMM.TEAM_PATIENT_ASSIGN FOR EACH ROW CALL 'gov.va.med.pcmm.persistence.h2.PatientAssignmentStatusTrigger';
CREATE TRIGGER PCMM.TEAM_CHANGE_HISTORY_TRG AFTER UPDATE ON PCMM.TEAM FOR EACH ROW CALL 'gov.va.med.pcmm.persistence.h2.AttributeChangeHistoryTrigger$TeamHistory';
CREATE TRIGGER PCMM.TEAM_POSITION_CHANGE_HISTORY_TRG AFTER UPDATE ON PCMM.TEAM_POSITION FOR EACH ROW CALL 'gov.va.med.pcmm.persistence.h2.AttributeChangeHistoryTrigger$PositionHistory';

-- Lookups: one row per code of the lookup's enum (ids are stable; PCMMStatusType and
-- PatientUnassignmentStatusReasonType name their ids).
INSERT INTO PCMM.PCM_STD_TEAM_CARE_TYPE (PCM_STD_TEAM_CARE_TYPE_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(7, '7', 'Primary Care', 'Primary care (PACT) team', 1, 'Y'),
(8, '8', 'Primary Care - HBPC', 'Home based primary care team', 2, 'Y'),
(4, '4', 'Mental Health Treatment', 'Mental health treatment team', 3, 'Y'),
(5, '5', 'Integrated Care Management', 'Integrated care management (OEF/OIF) team', 4, 'Y'),
(9, '9', 'Non-VA Care', 'Care by providers outside the VA', 5, 'Y');

INSERT INTO PCMM.PCM_STD_TEAM_FOCUS (PCM_STD_TEAM_FOCUS_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, '1', 'General', 'General', 1, 'Y'),
(2, '2', 'Women''s Health', 'Women''s health', 2, 'Y'),
(3, '3', 'Geriatrics', 'Geriatrics', 3, 'Y'),
(4, '4', 'Homeless', 'Homeless veterans', 4, 'Y'),
(5, '5', 'Infectious Disease', 'Infectious disease', 5, 'Y');

INSERT INTO PCMM.PCM_STD_STATUS (PCM_STD_STATUS_ID, CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES
(1, 'A', 'Active', 'Active', 1),
(2, 'I', 'Inactive', 'Inactive', 2);

INSERT INTO PCMM.PCM_STD_TEAM_ROLE (PCM_STD_TEAM_ROLE_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND, PRIMARY_CARE_POSITION_IND) VALUES
(1, 'PCP', 'Primary Care Provider', 'Primary care provider (PCP) of the team', 1, 'Y', 'Y'),
(2, 'WHPCP', 'Women''s Health Primary Care Provider', 'Women''s health primary care provider', 2, 'Y', 'Y'),
(3, 'AP', 'Associate Provider', 'Associate provider', 3, 'Y', 'N'),
(4, 'NPAP', 'Nurse Practitioner Associate Provider', 'Nurse practitioner associate provider', 4, 'Y', 'N'),
(5, 'PAAP', 'Physician Assistant Associate Provider', 'Physician assistant associate provider', 5, 'Y', 'N'),
(6, 'ATT', 'Physician - Attending', 'Attending physician', 6, 'Y', 'N'),
(7, 'CM', 'Care Manager', 'Care manager', 7, 'Y', 'N');

INSERT INTO PCMM.PCM_STD_CARE_TYPE_TEAM_ROLE (PCM_STD_CARE_TYPE_TEAM_ROLE_ID, PCM_STD_TEAM_CARE_TYPE_ID, PCM_STD_TEAM_ROLE_ID, DIRECT_CARE_PROVIDER_IND, ENCOUNTER_QUALIFICATION_IND, SORT_ORDER) VALUES
(1, 7, 1, 'Y', 'Y', 1),
(2, 7, 2, 'Y', 'Y', 2),
(3, 7, 3, 'Y', 'Y', 3),
(4, 7, 4, 'Y', 'Y', 4),
(5, 7, 5, 'Y', 'Y', 5),
(6, 7, 7, 'N', 'Y', 6),
(7, 7, 6, 'N', 'N', 7),
(8, 8, 1, 'Y', 'Y', 1),
(9, 8, 3, 'Y', 'Y', 2),
(10, 8, 7, 'N', 'Y', 3),
(11, 4, 6, 'N', 'Y', 1),
(12, 4, 7, 'N', 'Y', 2),
(13, 5, 7, 'N', 'Y', 1),
(14, 9, 7, 'N', 'N', 1);

INSERT INTO PCMM.PCM_STD_TEAM_STATUS_CHANGE_REASON (PCM_STD_TEAM_STATUS_CHANGE_REASON_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'NEW', 'New team', 'The team is new', 1, 'Y'),
(2, 'REORG', 'Reorganization', 'The station reorganized its teams', 2, 'Y'),
(3, 'STAFF', 'Staffing', 'Staffing changed', 3, 'Y'),
(4, 'NLN', 'No longer needed', 'The team is no longer needed', 4, 'Y'),
(5, 'OTHER', 'Other', 'Other reason', 5, 'Y');

INSERT INTO PCMM.PCM_STD_TEAM_PATIENT_ASSIGN_STATUS (PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID, CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES
(1, 'A', 'Active', 'Active assignment', 1),
(2, 'P', 'Pending', 'Pending assignment (no qualifying encounter yet)', 2),
(3, 'I', 'Inactive', 'Ended assignment', 3),
(4, 'C', 'Canceled', 'Pending assignment ended before it became active', 4);

INSERT INTO PCMM.PCM_STD_PATIENT_UNASSIGN_REASON (PCM_STD_PATIENT_UNASSIGN_REASON_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'NLN', 'No longer needed', 'The patient no longer needs the team', 1, 'Y'),
(2, 'PC', 'Provider change', 'The patient changes provider', 2, 'Y'),
(3, 'REL', 'Patient relocated', 'The patient moved away', 3, 'Y'),
(4, 'CFT', 'Cross facility transfer', 'The patient transferred to another facility', 4, 'Y'),
(5, 'DEATH', 'Death', 'The patient died', 5, 'Y'),
(6, 'INACT', 'Inactivity', 'No encounter within the allowed time', 6, 'Y'),
(7, 'IPI', 'Invalid patient identity', 'The patient record was an invalid identity', 7, 'Y'),
(8, 'RDOD', 'Reassigned after date of death removed', 'The date of death was removed and the patient reassigned', 8, 'Y');

INSERT INTO PCMM.PCM_STD_AUTO_INACTIVATION_EXTEND_REASON (PCM_STD_AUTO_INACTIVATION_EXTEND_REASON_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'OUT', 'Seen outside the VA', 'The patient is seen by providers outside the VA', 1, 'Y'),
(2, 'DEP', 'Deployed', 'The patient is deployed', 2, 'Y'),
(3, 'AWAY', 'Temporarily away', 'The patient is away for a while', 3, 'Y'),
(4, 'OTHER', 'Other', 'Other reason', 4, 'Y');

INSERT INTO PCMM.PCM_STD_MULTIPCP_STATUS (PCM_STD_MULTIPCP_STATUS_ID, CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES
(1, 'P', 'Pending', 'Waiting for approval', 1),
(2, 'A', 'Approved', 'Approved by every station', 2),
(3, 'D', 'Denied', 'Denied by a station', 3),
(4, 'C', 'Canceled', 'Canceled', 4);

INSERT INTO PCMM.PCM_STD_MULTIPCP_STATUS_REASON (PCM_STD_MULTIPCP_STATUS_REASON_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND, PCM_STD_MULTIPCP_STATUS_ID, MANUALLY_ASSIGNABLE_IND) VALUES
(1, 'PR', 'Permanent relocation', 'The patient is moving to the requesting station', 1, 'Y', 1, 'Y'),
(2, 'SR', 'Seasonal residence', 'The patient lives part of the year near the requesting station', 2, 'Y', 1, 'Y'),
(3, 'WD', 'Withdrawn', 'The request was withdrawn', 3, 'Y', 4, 'Y'),
(4, 'DEC', 'Deceased', 'The patient died', 4, 'Y', 4, 'N'),
(5, 'ACPI', 'Patient identity issue', 'Canceled automatically: the patient identity changed', 5, 'Y', 4, 'N'),
(6, 'ACRC', 'Relocation completed', 'Canceled automatically: the patient''s relocation is complete', 6, 'Y', 4, 'N'),
(7, 'ACUP', 'Unassigned from pending team', 'Canceled automatically: the patient was unassigned from the pending team', 7, 'Y', 4, 'N');

INSERT INTO PCMM.PCM_STD_JOB_EXECUTION_TYPE (PCM_STD_JOB_EXECUTION_TYPE_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'PAI', 'Patient auto-inactivation', 'Inactivates primary care assignments without encounters', 1, 'Y'),
(2, 'CPRS', 'CPRS header synchronization', 'Writes the patients'' CPRS header text to VistA', 2, 'Y');

INSERT INTO PCMM.PCM_STD_NON_VA_PROVIDER_CATEGORY (PCM_STD_NON_VA_PROVIDER_CATEGORY_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'VA', 'VA', 'VA provider', 1, 'Y'),
(2, 'CC', 'Community care', 'Community care provider', 2, 'Y'),
(3, 'DOD', 'Department of Defense', 'Department of Defense provider', 3, 'Y'),
(4, 'IHS', 'Indian Health Service', 'Indian Health Service or tribal provider', 4, 'Y');

INSERT INTO PCMM.PCM_STD_NON_VA_PROVIDER_SPECIALTY (PCM_STD_NON_VA_PROVIDER_SPECIALTY_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'PC', 'Primary care', 'Primary care', 1, 'Y'),
(2, 'MH', 'Mental health', 'Mental health', 2, 'Y'),
(3, 'OTHER', 'Other', 'Other specialty', 3, 'Y');

INSERT INTO PCMM.PCM_STD_SSN_VERIFICATION_STATUS (PCM_STD_SSN_VERIFICATION_STATUS_ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, '1', 'New record', 'Not yet sent for verification', 1, 'Y'),
(2, '2', 'Invalid per SSA', 'Invalid according to the Social Security Administration', 2, 'Y'),
(3, '3', 'Resend to SSA', 'To be sent again for verification', 3, 'Y'),
(4, '4', 'Verified', 'Verified by the Social Security Administration', 4, 'Y');

INSERT INTO SDSADM.STD_GENDER (ID, CODE, NAME, DESCRIPTION, SORT_ORDER, ACTIVE_IND) VALUES
(1, 'F', 'Female', 'Female', 1, 'Y'),
(2, 'M', 'Male', 'Male', 2, 'Y'),
(3, 'U', 'Unknown', 'Unknown', 3, 'Y');

INSERT INTO SDSADM.STD_PERSONCLASS (ID, VACODE, PROVIDERTYPE) VALUES
(1, 'V100000', 'Physician'),
(2, 'V110000', 'Nurse Practitioner'),
(3, 'V120000', 'Physician Assistant'),
(4, 'V130000', 'Registered Nurse');

-- Rules of the primary care model capacity: values from MINIMUM_VALUE up to MAXIMUM_VALUE adjust the
-- model panel size by the factor ADJUSTMENT.
INSERT INTO PCMM.PCM_STD_PC_INTENSITY_ADJUSTMENT (PCM_STD_PC_INTENSITY_ADJUSTMENT_ID, MINIMUM_VALUE, MAXIMUM_VALUE, ADJUSTMENT) VALUES
(1, 0.00, 0.90, 1.1000),
(2, 0.90, 1.10, 1.0000),
(3, 1.10, NULL, 0.9000);

INSERT INTO PCMM.PCM_STD_ROOMS_PER_PC (PCM_STD_ROOMS_PER_PC_ID, MINIMUM_VALUE, MAXIMUM_VALUE, ADJUSTMENT) VALUES
(1, 0.00, 2.00, 0.9000),
(2, 2.00, 3.00, 1.0000),
(3, 3.00, NULL, 1.0500);

INSERT INTO PCMM.PCM_STD_SUPPORT_STAFF_PER_PC (PCM_STD_SUPPORT_STAFF_PER_PC_ID, MINIMUM_VALUE, MAXIMUM_VALUE, ADJUSTMENT) VALUES
(1, 0.00, 2.50, 0.9000),
(2, 2.50, 3.50, 1.0000),
(3, 3.50, NULL, 1.0500);
-- Seed rows (stations, station data, alert templates, users, roles, permissions), to follow the lookup rows.
-- Ids are given only where other rows or the VistA/MVI stand-ins name them (institutions); the rest take their generated
-- ids and are linked by name, so later inserts by the program never collide with them.

-- Facility types and institutions (SDS). VAFacility reads the same rows as Institution.
INSERT INTO SDSADM.STD_FACILITYTYPE (ID, CODE, NAME, MEDICALTREATING) VALUES (1, 'VAMC', 'VA MEDICAL CENTER', TRUE);
INSERT INTO SDSADM.STD_FACILITYTYPE (ID, CODE, NAME, MEDICALTREATING) VALUES (2, 'CBOC', 'COMMUNITY BASED OUTPATIENT CLINIC', TRUE);
INSERT INTO SDSADM.STD_FACILITYTYPE (ID, CODE, NAME, MEDICALTREATING) VALUES (3, 'VISN', 'VETERANS INTEGRATED SERVICE NETWORK', FALSE);

INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, PARENT_ID, VISN_ID, DEACTIVATIONDATE, FACILITYTYPE_ID)
	VALUES (23, 'V23', 'VISN 23', 'V23', NULL, NULL, NULL, 3);
INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, PARENT_ID, VISN_ID, DEACTIVATIONDATE, FACILITYTYPE_ID)
	VALUES (500, '500', 'ALPHA VAMC', '500', NULL, 23, NULL, 1);
INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, PARENT_ID, VISN_ID, DEACTIVATIONDATE, FACILITYTYPE_ID)
	VALUES (501, '500GA', 'ALPHA NORTH CBOC', '500', 500, 23, NULL, 2);
INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, PARENT_ID, VISN_ID, DEACTIVATIONDATE, FACILITYTYPE_ID)
	VALUES (600, '600', 'BRAVO VAMC', '600', NULL, 23, NULL, 1);

-- VistA systems of the stations (time zones as in the VistA stand-in's data); auto-inactivation last ran a week ago.
INSERT INTO PCMM.VISTA_STATION_DATA (STATION_NUMBER, TIME_ZONE, SEARCH_EHR_IND, MVI_REGISTRATION_ENABLED_IND, CPRS_HEADER_SYNC_ENABLED_IND,
	PATIENT_INACTIVATION_ENABLED_IND, PATIENT_INACTIVATION_LAST_STEP, PATIENT_INACTIVATION_LAST_DATE, VERSION, RECORD_CREATED_BY, RECORD_CREATED_DATE,
	RECORD_MODIFIED_BY, RECORD_MODIFIED_DATE)
	VALUES ('500', 'America/New_York', 'N', 'Y', 'Y', 'Y', 4, DATEADD('DAY', -7, CURRENT_TIMESTAMP), 0, 'PCMM', CURRENT_TIMESTAMP, 'PCMM', CURRENT_TIMESTAMP);
INSERT INTO PCMM.VISTA_STATION_DATA (STATION_NUMBER, TIME_ZONE, SEARCH_EHR_IND, MVI_REGISTRATION_ENABLED_IND, CPRS_HEADER_SYNC_ENABLED_IND,
	PATIENT_INACTIVATION_ENABLED_IND, PATIENT_INACTIVATION_LAST_STEP, PATIENT_INACTIVATION_LAST_DATE, VERSION, RECORD_CREATED_BY, RECORD_CREATED_DATE,
	RECORD_MODIFIED_BY, RECORD_MODIFIED_DATE)
	VALUES ('600', 'America/Chicago', 'N', 'Y', 'Y', 'Y', 4, DATEADD('DAY', -7, CURRENT_TIMESTAMP), 0, 'PCMM', CURRENT_TIMESTAMP, 'PCMM', CURRENT_TIMESTAMP);

-- Alert templates (AlertTemplate.AlertTemplateType codes); the description is the text of an alert given no message.
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_ACTION_NEEDED', 'Multi-PACT request action needed', 'A Multi-PACT request needs the decision of this station.', 1);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_CHANGE', 'Multi-PACT request changed', 'A Multi-PACT request was changed.', 2);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_APPROVED', 'Multi-PACT request approved by a station', 'A station approved a Multi-PACT request.', 3);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_OVERALL_APPROVED', 'Multi-PACT request approved', 'All stations approved a Multi-PACT request.', 4);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_DENIED', 'Multi-PACT request denied', 'A Multi-PACT request was denied.', 5);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_CANCELED', 'Multi-PACT request canceled', 'A Multi-PACT request was canceled.', 6);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_RELOCATION', 'Multi-PACT relocation completed', 'The patient''s relocation is complete; review the primary care assignment at this station.', 7);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_RELOCATION_INFO', 'Multi-PACT relocation completed (information)', 'The patient''s relocation is complete.', 8);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_APPROVER_ESC', 'Multi-PACT request awaiting decision', 'A Multi-PACT request has waited for this station''s decision past the approver threshold.', 9);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_VISN_ESC', 'Multi-PACT request escalated to VISN', 'A Multi-PACT request has waited for a decision past the VISN threshold.', 10);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MPCP_NATIONAL_ESC', 'Multi-PACT request escalated nationally', 'A Multi-PACT request has waited for a decision past the national threshold.', 11);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('POSITIONS_FROM_MODEL', 'Positions created from model', 'Positions were created on the team from its model team.', 12);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MODEL_UPDATED', 'Model updated, reconcile team', 'The model of the team changed; reconcile the team''s positions.', 13);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('STAFF_PERSON_CLASS', 'Staff person class invalid', 'A staff member''s person class no longer fits the position.', 14);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('STAFF_TERMINATED', 'Staff terminated', 'A staff member''s termination or inactivation was detected.', 15);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('TVC_ROLE_REMOVED', 'Traveling veteran coordinator role removed', 'A user lost the traveling veteran coordinator role.', 16);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('PATIENT_BATCH', 'Patient batch completed', 'A patient batch job completed.', 17);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('PANEL_PLACEMENT', 'Panel placement request', 'A panel placement request was created or updated.', 18);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MVI_MOVE_SURVIVING', 'MVI move processed (surviving patient)', 'An MVI patient move added a station record to this patient.', 19);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MVI_MOVE_DEPRECATED', 'MVI move processed (deprecated patient)', 'An MVI patient move took a station record from this patient.', 20);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MVI_MERGE_SURVIVING', 'MVI merge processed (surviving patient)', 'An MVI merge kept this patient.', 21);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('MVI_MERGE_DEPRECATED', 'MVI merge processed (deprecated patient)', 'An MVI merge deprecated this patient.', 22);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('PATIENT_DEATH', 'Patient inactivated due to death', 'The patient was unassigned because a date of death was recorded.', 23);
INSERT INTO PCMM.PCM_STD_ALERT_TEMPLATE (CODE, NAME, DESCRIPTION, SORT_ORDER) VALUES ('PATIENT_DEATH_REVOKED', 'Patient reactivated due to death revocation', 'The patient was reassigned because the date of death was removed.', 24);

-- Permissions: the authorities the controllers check, and one per CISS role name (so a role can be checked as an authority).
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Read Team', 'View teams, positions and their assignments');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Create PC Team', 'Create primary care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Create MH Team', 'Create mental health teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Create Specialty Team', 'Create specialty teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Create NVA Care Teams', 'Create non-VA care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Update PC Team', 'Update primary care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Update MH Team', 'Update mental health teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Update Specialty Team', 'Update specialty teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Update NVA Care Teams', 'Update non-VA care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Delete PC Team', 'Delete primary care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Delete MH Team', 'Delete mental health teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Delete Specialty Team', 'Delete specialty teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Delete NVA Care Teams', 'Delete non-VA care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Assign Patient to PC Team', 'Assign patients to primary care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Assign Patient to MH Team', 'Assign patients to mental health teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Assign Patient to Specialty Team', 'Assign patients to specialty teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Assign Patient to NVA Care Team', 'Assign patients to non-VA care teams');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Read Model Configuration', 'View model teams and model capacity');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Create Model Configuration', 'Create and change model teams and positions');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Update Primary Care Intensity', 'Change a station''s primary care intensity');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Data Cleanup', 'Change records otherwise locked, to correct data');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('National Admin', 'Holds the National Admin role');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Backup National Coordinator', 'Holds the Backup National Coordinator role');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('VISN Coordinator', 'Holds the VISN Coordinator role');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Traveling Veteran Coordinator', 'Holds the Traveling Veteran Coordinator role');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Traveling Veteran Coordinator Backup', 'Holds the Traveling Veteran Coordinator Backup role');
INSERT INTO PCMM.CISS_PERMISSION (NAME, DESCRIPTION) VALUES ('Multi-PCP Clinical Approver', 'Holds the Multi-PCP Clinical Approver role');

-- Roles: the CISSRoleType names, and PCMM Administrator (every team, patient and model permission).
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('PCMM Administrator', 'Manages teams, positions, patient assignments and models');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('National Admin', 'National administrator');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('Backup National Coordinator', 'Backup national coordinator');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('VISN Coordinator', 'VISN coordinator');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('Traveling Veteran Coordinator', 'Coordinates the care of traveling veterans (Multi-PACT requests)');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('Traveling Veteran Coordinator Backup', 'Stands in for the traveling veteran coordinator');
INSERT INTO PCMM.CISS_ROLE (NAME, DESCRIPTION) VALUES ('Multi-PCP Clinical Approver', 'Clinician who approves Multi-PACT requests');

INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'PCMM Administrator' AND p.NAME IN ('Read Team', 'Create PC Team', 'Create MH Team', 'Create Specialty Team', 'Create NVA Care Teams',
		'Update PC Team', 'Update MH Team', 'Update Specialty Team', 'Update NVA Care Teams', 'Delete PC Team', 'Delete MH Team', 'Delete Specialty Team',
		'Delete NVA Care Teams', 'Assign Patient to PC Team', 'Assign Patient to MH Team', 'Assign Patient to Specialty Team', 'Assign Patient to NVA Care Team',
		'Read Model Configuration', 'Create Model Configuration', 'Update Primary Care Intensity', 'Data Cleanup');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'National Admin' AND p.NAME IN ('National Admin', 'Read Team', 'Read Model Configuration');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'Backup National Coordinator' AND p.NAME IN ('Backup National Coordinator', 'Read Team');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'VISN Coordinator' AND p.NAME IN ('VISN Coordinator', 'Read Team');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'Traveling Veteran Coordinator' AND p.NAME IN ('Traveling Veteran Coordinator', 'Read Team', 'Assign Patient to PC Team');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'Traveling Veteran Coordinator Backup' AND p.NAME IN ('Traveling Veteran Coordinator Backup', 'Read Team', 'Assign Patient to PC Team');
INSERT INTO PCMM.CISS_ROLE_PERMISSION (CISS_ROLE_ID, CISS_PERMISSION_ID)
	SELECT r.CISS_ROLE_ID, p.CISS_PERMISSION_ID FROM PCMM.CISS_ROLE r, PCMM.CISS_PERMISSION p
	WHERE r.NAME = 'Multi-PCP Clinical Approver' AND p.NAME IN ('Multi-PCP Clinical Approver', 'Read Team');

-- Users (the sign-in stand-in's password column: the BCrypt hash of 'password'). The PCMM_* users are the users the scheduled jobs run as.
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('pcmmadmin', '$2a$10$oisrpBQ6jCA4lFwTtz8DOOF6kq7UJgZNhL2yQqjJkwe6GMQwNeEte', 'PAT', NULL, 'ADMIN', 'pcmmadmin@example.va.gov', '555-0100', FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('tvc500', '$2a$10$oisrpBQ6jCA4lFwTtz8DOOF6kq7UJgZNhL2yQqjJkwe6GMQwNeEte', 'TERRY', 'V', 'COORDINATOR', 'tvc500@example.va.gov', '555-0500', FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('tvc600', '$2a$10$oisrpBQ6jCA4lFwTtz8DOOF6kq7UJgZNhL2yQqjJkwe6GMQwNeEte', 'TRACY', NULL, 'TRAVELER', 'tvc600@example.va.gov', '555-0600', FALSE, 'America/Chicago');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('approver', '$2a$10$oisrpBQ6jCA4lFwTtz8DOOF6kq7UJgZNhL2yQqjJkwe6GMQwNeEte', 'ALEX', NULL, 'APPROVER', 'approver@example.va.gov', '555-0700', FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('PCMM_AIUser', NULL, 'AUTO INACTIVATION', NULL, 'PCMM', NULL, NULL, FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('PCMM_CPRSHeaderSync', NULL, 'CPRS HEADER SYNC', NULL, 'PCMM', NULL, NULL, FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('PCMM_MPAEUser', NULL, 'MULTI-PACT ESCALATION', NULL, 'PCMM', NULL, NULL, FALSE, 'America/New_York');
INSERT INTO PCMM.CISS_USER (USER_NAME, PASSWORD, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, EMAIL_ADDRESS, TELEPHONE_NUMBER, DISABLED_IND, TIME_ZONE)
	VALUES ('PCMM_MVIUser', NULL, 'MVI IDENTITY UPDATES', NULL, 'PCMM', NULL, NULL, FALSE, 'America/New_York');

INSERT INTO PCMM.CISS_USER_ROLE (CISS_USER_ID, CISS_ROLE_ID)
	SELECT u.CISS_USER_ID, r.CISS_ROLE_ID FROM PCMM.CISS_USER u, PCMM.CISS_ROLE r
	WHERE (u.USER_NAME = 'pcmmadmin' AND r.NAME IN ('PCMM Administrator', 'National Admin'))
		OR (u.USER_NAME IN ('tvc500', 'tvc600') AND r.NAME = 'Traveling Veteran Coordinator')
		OR (u.USER_NAME = 'approver' AND r.NAME = 'Multi-PCP Clinical Approver')
		OR (u.USER_NAME IN ('PCMM_AIUser', 'PCMM_CPRSHeaderSync', 'PCMM_MPAEUser', 'PCMM_MVIUser') AND r.NAME = 'PCMM Administrator');

INSERT INTO PCMM.CISS_USER_DUTY_STATION (CISS_USER_ID, VA_INSTITUTION_ID)
	SELECT u.CISS_USER_ID, i.ID FROM PCMM.CISS_USER u, SDSADM.STD_INSTITUTION_INDXVIEW i
	WHERE (u.USER_NAME IN ('pcmmadmin', 'approver', 'PCMM_AIUser', 'PCMM_CPRSHeaderSync', 'PCMM_MPAEUser', 'PCMM_MVIUser') AND i.STATIONNUMBER IN ('500', '600'))
		OR (u.USER_NAME = 'tvc500' AND i.STATIONNUMBER = '500')
		OR (u.USER_NAME = 'tvc600' AND i.STATIONNUMBER = '600');

INSERT INTO PCMM.CISS_USER_ADMIN_STATION (CISS_USER_ID, VA_INSTITUTION_ID)
	SELECT u.CISS_USER_ID, i.ID FROM PCMM.CISS_USER u, SDSADM.STD_INSTITUTION_INDXVIEW i
	WHERE (u.USER_NAME = 'pcmmadmin' AND i.STATIONNUMBER IN ('500', '600'))
		OR (u.USER_NAME = 'tvc500' AND i.STATIONNUMBER = '500')
		OR (u.USER_NAME = 'tvc600' AND i.STATIONNUMBER = '600');

-- Teams whose VistA synchronization is under way (TeamDAOImpl.isVistaSynchronizationLocked reads it; no entity maps it).
CREATE TABLE IF NOT EXISTS PCMM.TEAM_SYNCHRONIZATION_LOCK (TEAM_ID BIGINT NOT NULL PRIMARY KEY, LOCKED_DATE TIMESTAMP);
