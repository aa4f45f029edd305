/*
 * Holds one attribute's short and long labels together with its list of changes. The list is
 * created once and is final with no setter, so callers fill it through getElements instead of
 * replacing it.
 */
package gov.va.med.pcmm.web.team;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes of one attribute of a team (its name, care type...), oldest first.
 */
public class ModelAttributeChangeHistoryContainer
{
	private String attributeShortName;
	private String attributeLongName;
	/**
	 * Starts empty rather than null, so a page can iterate it even when the attribute has no
	 * recorded change.
	 */
	private final List<ModelAttributeChangeHistoryElement> elements = new ArrayList<>();

	public String getAttributeShortName()
	{
		return attributeShortName;
	}

	public void setAttributeShortName(String attributeShortName)
	{
		this.attributeShortName = attributeShortName;
	}

	public String getAttributeLongName()
	{
		return attributeLongName;
	}

	public void setAttributeLongName(String attributeLongName)
	{
		this.attributeLongName = attributeLongName;
	}

	public List<ModelAttributeChangeHistoryElement> getElements()
	{
		return elements;
	}
}
