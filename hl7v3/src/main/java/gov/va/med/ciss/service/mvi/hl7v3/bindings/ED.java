package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ED complex type.
 * ED repeats the mixed content of BIN as contentOverrideForED: readers look at
 * getContent() first, then at getContentOverrideForED().
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ED", propOrder = {
	"contentOverrideForED"
})
public class ED extends BIN
{

	// Mixed text and elements in document order; the only entry in propOrder for this type.
	@XmlMixed
	protected List<Serializable> contentOverrideForED;

	// Never returns null; an ED read with no content gives an empty list.
	public List<Serializable> getContentOverrideForED()
	{
		if (this.contentOverrideForED == null)
		{
			this.contentOverrideForED = new ArrayList<Serializable>();
		}
		return this.contentOverrideForED;
	}

}
