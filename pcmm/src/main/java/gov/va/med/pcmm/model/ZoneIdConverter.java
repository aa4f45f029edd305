/*
 * JPA converter between a ZoneId attribute and its id text.
 */
package gov.va.med.pcmm.model;

import java.time.ZoneId;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a time zone by its id, e.g. America/New_York.
 */
@Converter
public class ZoneIdConverter implements AttributeConverter<ZoneId, String>
{
	@Override
	public String convertToDatabaseColumn(ZoneId zone)
	{
		return zone == null ? null : zone.getId();
	}

	@Override
	public ZoneId convertToEntityAttribute(String id)
	{
		// ZoneId.of throws DateTimeException when the stored id is not a known zone.
		return id == null ? null : ZoneId.of(id);
	}
}
