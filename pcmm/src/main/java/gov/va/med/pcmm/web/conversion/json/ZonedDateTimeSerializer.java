/*
 * Serializes ZonedDateTime values for Jackson as a JSON string in ISO offset form.
 */
package gov.va.med.pcmm.web.conversion.json;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a ZonedDateTime to JSON as ISO-8601 text with its offset, e.g. 2024-03-01T08:30:00-05:00.
 */
public class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime>
{
	private static final long serialVersionUID = 3707461893113788513L;

	public ZonedDateTimeSerializer()
	{
		super(ZonedDateTime.class);
	}

	@Override
	public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException
	{
		// ISO_OFFSET_DATE_TIME keeps the offset but drops any region id, so a time in
		// America/New_York is written without its bracketed zone name.
		gen.writeString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}
}
