/*
 * Provides the JAX-WS client entry point for the SOAP service described by a WSDL. The static
 * initializer parses a fixed WSDL URL once and keeps either the URL or the wrapped parse failure.
 * The no-URL constructors go through __getWsdlLocation, so a bad built-in URL fails only when
 * those constructors run. The other constructors take the caller's WSDL location, and optionally a
 * service name. getVAIdMPort then returns a typed proxy for the VAIdMPort interface, optionally
 * configured with WebServiceFeatures.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "VAIdM", targetNamespace = "http://vaww.oed.oit.va.gov", wsdlLocation = "file:/C:/data/projects-hp/CISS/trunk/cissMvi/src/main/resources/IdmHl7v3.wsdl")
public class VAIdM
    extends Service
{

    /**
     * Null when the URL failed to parse; VAIDM_EXCEPTION then holds the cause.
     */
    private final static URL VAIDM_WSDL_LOCATION;
    private final static WebServiceException VAIDM_EXCEPTION;
    private final static QName VAIDM_QNAME = new QName("http://vaww.oed.oit.va.gov", "VAIdM");

    static {
        // Locals are used so that each static final field is assigned exactly once, whichever way
        // the try ends.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/data/projects-hp/CISS/trunk/cissMvi/src/main/resources/IdmHl7v3.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        VAIDM_WSDL_LOCATION = url;
        VAIDM_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the built-in WSDL URL could not be parsed.
     */
    public VAIdM() {
        super(__getWsdlLocation(), VAIDM_QNAME);
    }

    public VAIdM(WebServiceFeature... features) {
        super(__getWsdlLocation(), VAIDM_QNAME, features);
    }

    /**
     * Lets callers load a different WSDL and skips the stored-exception check entirely.
     */
    public VAIdM(URL wsdlLocation) {
        super(wsdlLocation, VAIDM_QNAME);
    }

    public VAIdM(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, VAIDM_QNAME, features);
    }

    public VAIdM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public VAIdM(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns VAIdMPort
     */
    @WebEndpoint(name = "VAIdMPort")
    public VAIdMPort getVAIdMPort() {
        // The port QName must name a port inside the WSDL's service; getPort then builds a dynamic
        // proxy that implements VAIdMPort.
        return super.getPort(new QName("http://vaww.oed.oit.va.gov", "VAIdMPort"), VAIdMPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns VAIdMPort
     */
    @WebEndpoint(name = "VAIdMPort")
    public VAIdMPort getVAIdMPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vaww.oed.oit.va.gov", "VAIdMPort"), VAIdMPort.class, features);
    }

    /**
     * Rethrows the same exception instance on every call, so each no-URL construction fails the
     * same way.
     */
    private static URL __getWsdlLocation() {
        if (VAIDM_EXCEPTION!= null) {
            throw VAIDM_EXCEPTION;
        }
        return VAIDM_WSDL_LOCATION;
    }

}
