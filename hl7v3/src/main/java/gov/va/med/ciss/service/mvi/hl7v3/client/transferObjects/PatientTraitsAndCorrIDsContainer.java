/*
 * Holds the inherited traits and correlation IDs plus a registration status, whose enum maps each
 * state to a one-letter code: N, Y or F.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects;

public class PatientTraitsAndCorrIDsContainer extends TraitsAndCorrIDsContainer {
	
	public enum RegistrationStatusType {
		NOT_TRIED("N"),
		TRIED_SUCCESS("Y"),
		TRIED_FAILED("F");
		
		private String code;
		
		RegistrationStatusType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return this.code;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose code equals the
		 * argument; an unknown or null code gives null rather than an exception, so callers must
		 * check.
		 */
		public static RegistrationStatusType getByCode(String code) {
			RegistrationStatusType[] values = RegistrationStatusType.values();
			for(RegistrationStatusType item : values) {
				if (item.getCode().equals(code))
					return item;
			}
			return null;
		}
	}
	
	/**
	 * Stays null until the setter is called.
	 */
	private RegistrationStatusType registrationStatusType;
	
	public RegistrationStatusType getRegistrationStatusType() {
		return registrationStatusType;
	}
	public void setRegistrationStatusType(RegistrationStatusType registrationStatusType) {
		this.registrationStatusType = registrationStatusType;
	}

}
