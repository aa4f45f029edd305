// Stand-in for VistaLink's VistaLinkAppProxyConnectionSpec: a connection that works as an application proxy
// user, for work that no person starts. Only the members that PCMM's files call.
package gov.va.med.vistalink.adapter.cci;

/**
 * Connection spec for an application proxy user.
 */
public class VistaLinkAppProxyConnectionSpec extends VistaLinkConnectionSpec
{

	private static final long serialVersionUID = 1L;

	private final String appProxyName;

	public VistaLinkAppProxyConnectionSpec(String division, String appProxyName)
	{
		super(division);
		this.appProxyName = appProxyName;
	}

	public String getAppProxyName()
	{
		return appProxyName;
	}
}
