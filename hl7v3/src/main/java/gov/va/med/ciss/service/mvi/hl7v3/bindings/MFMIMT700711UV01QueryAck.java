/*
 * Holds the outcome of a query: a response code and the count of results currently returned.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for MFMI_MT700711UV01.QueryAck complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700711UV01.QueryAck", propOrder = {
	"queryResponseCode",
	"resultCurrentQuantity"
})
public class MFMIMT700711UV01QueryAck
{

	protected CS queryResponseCode;
	// Two levels may be null, the INT element and its value. For example, <resultCurrentQuantity
	// value="2"/> gives getValue() of 2, while a missing element gives null here.
	protected INT resultCurrentQuantity;

	public CS getQueryResponseCode()
	{
		return this.queryResponseCode;
	}

	public void setQueryResponseCode(CS value)
	{
		this.queryResponseCode = value;
	}

	public INT getResultCurrentQuantity()
	{
		return this.resultCurrentQuantity;
	}

	public void setResultCurrentQuantity(INT value)
	{
		this.resultCurrentQuantity = value;
	}

}
