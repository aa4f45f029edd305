package gov.va.med.ciss.service.vista;

import gov.va.med.ciss.service.vistalink.KaajeeService;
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

	@Autowired(required = false)
	private KaajeeService kaajeeService;

	/**
	 * @param authToken the VistA sign-on: a VistaLink connection spec, as
	 *        {@link PcmmServiceImpl#getOrResetAuthToken} gives it
	 * @return a utility that runs remote procedure calls with that sign-on
	 */
	public RpcServiceUtil getInstance(Object authToken)
	{
		if (!(authToken instanceof ConnectionSpec))
		{
			throw new IllegalArgumentException("Not a VistA auth token: " + authToken);
		}
		return new RpcServiceUtil((ConnectionSpec) authToken, kaajeeService, vistaLinkService);
	}
}
