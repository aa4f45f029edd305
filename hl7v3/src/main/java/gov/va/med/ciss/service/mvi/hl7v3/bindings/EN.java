/*
 * Holds a name as mixed content, with use as a list-valued attribute. Free text and the given,
 * family, prefix and suffix child elements share one list in document order. PN reuses this layout
 * by extending EN.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EN complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EN", propOrder = {
	"content"
})
@XmlSeeAlso({ PN.class })
public class EN extends ANY
{

	// Each declared child becomes a JAXBElement<String>, and its getName() QName tells which name
	// part it is. For example, <given>A</given> <family>B</family> gives two JAXBElement entries
	// with a String entry for the text between them.
	@XmlElementRefs({
		@XmlElementRef(name = "given", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
		@XmlElementRef(name = "family", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
		@XmlElementRef(name = "prefix", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
		@XmlElementRef(name = "suffix", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	})
	@XmlMixed
	protected List<Serializable> content;
	@XmlAttribute(name = "use")
	protected List<String> use;

	// Entries are either String or JAXBElement, so callers must test the type before casting. The
	// list is created on the first call and returned live.
	public List<Serializable> getContent()
	{
		if (this.content == null)
		{
			this.content = new ArrayList<Serializable>();
		}
		return this.content;
	}

	// Tokens in this list are written space-separated into a single use attribute.
	public List<String> getUse()
	{
		if (this.use == null)
		{
			this.use = new ArrayList<String>();
		}
		return this.use;
	}

}
