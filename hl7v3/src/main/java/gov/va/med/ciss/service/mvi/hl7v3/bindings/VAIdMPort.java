/*
 * Declares the service endpoint interface with a single operation: it sends a PRPA_IN201305UV02
 * message and gets back a PRPA_IN201306UV02 reply. Because the parameter style is BARE, each
 * message object is itself the SOAP body element rather than being wrapped in an operation
 * element.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "VAIdMPort", targetNamespace = "http://vaww.oed.oit.va.gov")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Lists the ObjectFactory so that JAXB registers the binding types reachable through it.
    ObjectFactory.class
})
public interface VAIdMPort {


    /**
     * 
     * @param inbound
     * @return
     *     returns gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02
     */
    @WebMethod(operationName = "PRPA_IN201305UV02")
    @WebResult(name = "PRPA_IN201306UV02", targetNamespace = "http://vaww.oed.oit.va.gov", partName = "returnXML")
    public PRPAIN201306UV02 prpaIN201305UV02(
        @WebParam(name = "PRPA_IN201305UV02", targetNamespace = "http://vaww.oed.oit.va.gov", partName = "inboundXML")
        PRPAIN201305UV02 inbound);

}
