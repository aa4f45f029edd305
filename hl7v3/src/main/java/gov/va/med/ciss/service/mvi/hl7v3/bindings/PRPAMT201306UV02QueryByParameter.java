/*
 * Binds the query parameters sent with a request: query id, status, modify and response modality
 * codes, initial quantity and the parameter list. JAXB writes the child elements in propOrder
 * order no matter which order the setters are called in, and it leaves out any field that is still
 * null.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_MT201306UV02.QueryByParameter complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.QueryByParameter", propOrder = {
	"queryId",
	"statusCode",
	"modifyCode",
	"responseModalityCode",
	"initialQuantity",
	"parameterList"
})
public class PRPAMT201306UV02QueryByParameter
{

	protected II queryId;
	protected CS statusCode;
	protected CS modifyCode;
	protected CS responseModalityCode;
	protected INT initialQuantity;
	protected PRPAMT201306UV02ParameterList parameterList;

	public void setQueryId(II value)
	{
		this.queryId = value;
	}

	public void setStatusCode(CS value)
	{
		this.statusCode = value;
	}

	public void setModifyCode(CS value)
	{
		this.modifyCode = value;
	}

	public CS getResponseModalityCode()
	{
		return this.responseModalityCode;
	}

	public void setResponseModalityCode(CS value)
	{
		this.responseModalityCode = value;
	}

	public void setInitialQuantity(INT value)
	{
		this.initialQuantity = value;
	}

	// Returns the held object itself, so edits made to it after setParameterList still reach the
	// marshalled output.
	public PRPAMT201306UV02ParameterList getParameterList()
	{
		return this.parameterList;
	}

	public void setParameterList(PRPAMT201306UV02ParameterList value)
	{
		this.parameterList = value;
	}

}
