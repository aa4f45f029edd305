package gov.va.med.ciss.service.vista;

import gov.va.med.ciss.service.vistalink.VistaLinkService;

import javax.resource.cci.ConnectionSpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the {@link RpcServiceUtil} that calls VistA with a given auth token.
 */
@Component
public class RpcServiceUtilFactory
{

	@Autowired
	private VistaLinkService vistaLinkService;

	/**
	 * @param authToken the VistA sign-on: a VistaLink connection spec, as
	 *        {@link PcmmServiceImpl#getOrResetAuthToken} gives it
	 * @return a utility that runs remote procedure calls with that sign-on
	 */
	public RpcServiceUtil getInstance(Object authToken)
	{
		// A token that is not a ConnectionSpec fails here with ClassCastException; a null token
		// passes the cast. No KaajeeService is given, so the spec alone signs on.
		return new RpcServiceUtil((ConnectionSpec) authToken, null, vistaLinkService);
	}
}
