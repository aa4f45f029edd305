// Stand-in for VistaLink's VistaLinkConnectionSpec: who a VistaLink connection signs on as, and at which
// division. Only the members that PCMM's files call.
package gov.va.med.vistalink.adapter.cci;

import java.io.Serializable;

import javax.resource.cci.ConnectionSpec;

/**
 * The identity and division a connection to VistA is opened for.
 */
public abstract class VistaLinkConnectionSpec implements ConnectionSpec, Serializable
{

	private static final long serialVersionUID = 1L;

	private final String division;

	protected VistaLinkConnectionSpec(String division)
	{
		this.division = division;
	}

	/**
	 * @return the station number (division) the connection works at
	 */
	public String getDivision()
	{
		return division;
	}
}
