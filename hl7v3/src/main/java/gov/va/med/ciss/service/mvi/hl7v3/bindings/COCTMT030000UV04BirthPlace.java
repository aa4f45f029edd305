package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for COCT_MT030000UV04.BirthPlace complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT030000UV04.BirthPlace", propOrder = { "realmCode", "typeId", "templateId", "birthplace" })
public class COCTMT030000UV04BirthPlace {

    // Field order follows propOrder, which fixes the element order on output. A new mapped field
    // must also be added to propOrder, or JAXB rejects the class.
    protected List<CS> realmCode;
    protected II typeId;
    protected List<II> templateId;
    // This element is required and nillable, so a null birthplace is written as an empty element
    // marked xsi:nil rather than being omitted.
    @XmlElement(required = true, nillable = true)
    protected COCTMT710000UV01Place birthplace;
    // A list-valued attribute is written as a single space-separated value. A null list leaves the
    // attribute out.
    @XmlAttribute(name = "nullFlavor")
    protected List<String> nullFlavor;
    // classCode is optional here, unlike in COCTMT030000UV04Citizen.
    @XmlAttribute(name = "classCode")
    protected List<String> classCode;

    /**
     * Gets the value of the realmCode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the realmCode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmCode().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link CS }
     * 
     * 
     */
    public List<CS> getRealmCode() {
	// Lazily created, so this never returns null. Callers add items to the returned list directly
	// because there is no setter.
	if (this.realmCode == null) {
	    this.realmCode = new ArrayList<CS>();
	}
	return this.realmCode;
    }

    /**
     * Gets the value of the typeId property.
     * 
     * @return possible object is {@link II }
     * 
     */
    public II getTypeId() {
	// This is null when no typeId element was present, so callers must check it.
	return this.typeId;
    }

    /**
     * Sets the value of the typeId property.
     * 
     * @param value
     *            allowed object is {@link II }
     * 
     */
    public void setTypeId(II value) {
	this.typeId = value;
    }

    /**
     * Gets the value of the templateId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the templateId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTemplateId().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link II }
     * 
     * 
     */
    public List<II> getTemplateId() {
	if (this.templateId == null) {
	    this.templateId = new ArrayList<II>();
	}
	return this.templateId;
    }

    /**
     * Gets the value of the birthplace property.
     * 
     * @return possible object is {@link COCTMT710000UV01Place }
     * 
     */
    public COCTMT710000UV01Place getBirthplace() {
	// A null value here is marshalled as xsi:nil because the field is nillable.
	return this.birthplace;
    }

    /**
     * Sets the value of the birthplace property.
     * 
     * @param value
     *            allowed object is {@link COCTMT710000UV01Place }
     * 
     */
    public void setBirthplace(COCTMT710000UV01Place value) {
	this.birthplace = value;
    }

    /**
     * Gets the value of the nullFlavor property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the nullFlavor property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getNullFlavor().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getNullFlavor() {
	// Calling this only to read still stores a new empty list on the object.
	if (this.nullFlavor == null) {
	    this.nullFlavor = new ArrayList<String>();
	}
	return this.nullFlavor;
    }

    /**
     * Gets the value of the classCode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the classCode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getClassCode().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getClassCode() {
	if (this.classCode == null) {
	    this.classCode = new ArrayList<String>();
	}
	return this.classCode;
    }

}
