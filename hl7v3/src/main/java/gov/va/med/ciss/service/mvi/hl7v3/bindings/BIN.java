package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BIN complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BIN", propOrder = { "content" })
@XmlSeeAlso({ ED.class })
public abstract class BIN extends ANY {

    // With @XmlMixed, text between child elements is kept as String entries in this list,
    // interleaved in document order with any element entries.
    @XmlMixed
    protected List<java.io.Serializable> content;
    @XmlAttribute(name = "representation")
    protected BinaryDataEncoding representation;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the content property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getContent().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Serializable }
     * 
     * 
     */
    public List<java.io.Serializable> getContent() {
	// Created on first access, so this never returns null; callers add to the returned live list
	// because there is no setter.
	if (this.content == null) {
	    this.content = new ArrayList<java.io.Serializable>();
	}
	return this.content;
    }

    /**
     * Gets the value of the representation property.
     * 
     * @return possible object is {@link BinaryDataEncoding }
     * 
     */
    public BinaryDataEncoding getRepresentation() {
	// TXT is reported only by this getter. The field stays null, and with field access JAXB reads
	// the field, so the attribute is still left out when marshalling.
	if (this.representation == null) {
	    return BinaryDataEncoding.TXT;
	} else {
	    return this.representation;
	}
    }

    /**
     * Sets the value of the representation property.
     * 
     * @param value
     *            allowed object is {@link BinaryDataEncoding }
     * 
     */
    public void setRepresentation(BinaryDataEncoding value) {
	this.representation = value;
    }

}
