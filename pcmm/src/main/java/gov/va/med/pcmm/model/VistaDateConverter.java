/*
 * JPA converter between a VistaDate attribute and its text column.
 */
package gov.va.med.pcmm.model;

import gov.va.med.ciss.model.rpc.VistaDate;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a VistA date as its FileMan text, e.g. 3201231.1230.
 */
@Converter
public class VistaDateConverter implements AttributeConverter<VistaDate, String>
{
	@Override
	public String convertToDatabaseColumn(VistaDate date)
	{
		// A null date is written as NULL rather than as text.
		return date == null ? null : date.toString();
	}

	@Override
	public VistaDate convertToEntityAttribute(String text)
	{
		// A NULL column reads back as a null attribute.
		return text == null ? null : new VistaDate(text);
	}
}
