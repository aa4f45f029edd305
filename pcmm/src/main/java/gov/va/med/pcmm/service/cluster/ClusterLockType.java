package gov.va.med.pcmm.service.cluster;

/**
 * The kinds of cluster-wide locks (taken from the Hazelcast instance
 * pcmmHazelcastInstanceUnattendedOnly) that keep two servers, or two threads, from doing
 * the same work at once. A lock is named by its kind and the key of what it guards.
 */
public enum ClusterLockType
{
	/** the CPRS header sync of one patient */
	CPRS_HEADER_SYNC_PATIENT,
	/** the CPRS header sync of one station */
	CPRS_HEADER_SYNC_STATION,
	/** the patient auto-inactivation of one station */
	PATIENT_AUTO_INACTIVATION,
	/** the validation of one team */
	TEAM_VALIDATION;

	/**
	 * @param key what the lock guards (a station number, a team or patient id...)
	 * @return the name of the lock of this kind for the key
	 */
	public String getLockName(Object key)
	{
		// Example: TEAM_VALIDATION with key 42 gives PCMM_LOCK_TEAM_VALIDATION_42; the key's
		// toString() decides the name, and a null key gives ..._null.
		return "PCMM_LOCK_" + name() + "_" + key;
	}
}
