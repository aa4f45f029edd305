/*
 * Holds the four action flags computed for one request and user.
 */
package gov.va.med.pcmm.web.api.patient;

public class MultiPactPermissions {
	public boolean canApprove = false;
	public boolean canDeny = false; 
	public boolean canUpdate = false;
	public boolean canWithdraw = false;

}
