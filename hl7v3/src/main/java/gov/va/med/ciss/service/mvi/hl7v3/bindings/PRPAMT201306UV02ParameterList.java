/*
 * Binds the query's parameter list, which holds only one identifier; it is reached through
 * QueryByParameter.getParameterList and marshals as a single id child element that JAXB omits
 * while the field is null.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_MT201306UV02.ParameterList complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.ParameterList", propOrder = {
	"id"
})
public class PRPAMT201306UV02ParameterList
{

	protected II id;

	public II getId()
	{
		return this.id;
	}

	public void setId(II value)
	{
		this.id = value;
	}

}
