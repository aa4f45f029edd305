/*
 * Adds a staff registration status to the inherited traits and correlation IDs; its enum pairs
 * each outcome with a code of one or two letters, so a stored code can be turned back into a
 * constant with getByCode.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects;

public class StaffTraitsAndCorrIDsContainer extends TraitsAndCorrIDsContainer {
	
	public enum StaffRegistrationStatusType {
		NOT_TRIED("N"),
		TRIED_SUCCESS("Y"),
		TRIED_FAILED("F"),
		TRIED_NO_STAFF("NS"),
		TRIED_MORE_STAFF("MS"),
		NO_EDIPI("NE"),
		TRIED_GOT_AE("AE"),
		TRIED_GOT_AR("AR"),
		TRIED_GOT_UNKNOWN("X");

		private String code;
		
		StaffRegistrationStatusType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return this.code;
		}
		
		/**
		 * Codes must match exactly and case-sensitively, so "ns" gives null, not TRIED_NO_STAFF; a
		 * null or unknown code also gives null.
		 */
		public static StaffRegistrationStatusType getByCode(String code) {
			StaffRegistrationStatusType[] values = StaffRegistrationStatusType.values();
			for(StaffRegistrationStatusType item : values) {
				if (item.getCode().equals(code))
					return item;
			}
			return null;
		}
	}
	
	private StaffRegistrationStatusType staffRegistrationStatusType;
	
	public StaffRegistrationStatusType getStaffRegistrationStatusType() {
		return staffRegistrationStatusType;
	}
	public void setStaffRegistrationStatusType(StaffRegistrationStatusType staffRegistrationStatusType) {
		this.staffRegistrationStatusType = staffRegistrationStatusType;
	}

}
