/*
 * Holds the control act of the query request: a code, any data enterers and the query parameters,
 * with classCode and moodCode attributes bound to enums. The parameters are wrapped in a
 * JAXBElement made by the ObjectFactory method scoped to this class. getQueryByParameter lets
 * callers read the parameters back and unwrap them with getValue().
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201305UV02.QUQI_MT021001UV01.ControlActProcess complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201305UV02.QUQI_MT021001UV01.ControlActProcess", propOrder = {
	"code",
	"dataEnterer",
	"queryByParameter"
})
public class PRPAIN201305UV02QUQIMT021001UV01ControlActProcess
{

	protected CD code;
	protected List<QUQIMT021001UV01DataEnterer> dataEnterer;
	// The element is not required, so a null JAXBElement omits it. Readers must check for null
	// before calling getValue().
	@XmlElementRef(name = "queryByParameter", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<PRPAMT201306UV02QueryByParameter> queryByParameter;
	// The enum type limits the attribute to CACT, the only constant of ActClassControlAct.
	@XmlAttribute(name = "classCode")
	protected ActClassControlAct classCode;
	@XmlAttribute(name = "moodCode")
	protected XActMoodIntentEvent moodCode;

	public void setCode(CD value)
	{
		this.code = value;
	}

	// The list is created lazily and returned live, so data enterers are added rather than set.
	public List<QUQIMT021001UV01DataEnterer> getDataEnterer()
	{
		if (this.dataEnterer == null)
		{
			this.dataEnterer = new ArrayList<QUQIMT021001UV01DataEnterer>();
		}
		return this.dataEnterer;
	}

	public JAXBElement<PRPAMT201306UV02QueryByParameter> getQueryByParameter()
	{
		return this.queryByParameter;
	}

	public void setQueryByParameter(JAXBElement<PRPAMT201306UV02QueryByParameter> value)
	{
		this.queryByParameter = value;
	}

	public void setClassCode(ActClassControlAct value)
	{
		this.classCode = value;
	}

	public void setMoodCode(XActMoodIntentEvent value)
	{
		this.moodCode = value;
	}

}
