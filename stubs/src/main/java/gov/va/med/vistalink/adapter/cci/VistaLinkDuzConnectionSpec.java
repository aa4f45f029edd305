// Stand-in for VistaLink's VistaLinkDuzConnectionSpec: a connection that works as a VistA user, named by DUZ
// (the user's NEW PERSON number). Only the members that PCMM's files call.
package gov.va.med.vistalink.adapter.cci;

/**
 * Connection spec for a VistA user, identified by DUZ.
 */
public class VistaLinkDuzConnectionSpec extends VistaLinkConnectionSpec
{

	private static final long serialVersionUID = 1L;

	private final String duz;

	public VistaLinkDuzConnectionSpec(String division, String duz)
	{
		super(division);
		this.duz = duz;
	}

	public String getDuz()
	{
		return duz;
	}
}
