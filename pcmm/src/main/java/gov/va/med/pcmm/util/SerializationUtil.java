package gov.va.med.pcmm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the events put on the JMS queues into bytes and back (Java serialization).
 */
public final class SerializationUtil
{
	private static final Logger log = LoggerFactory.getLogger(SerializationUtil.class);

	private SerializationUtil()
	{
	}

	/**
	 * @param object the object to serialize (its whole graph must be serializable)
	 * @return the serialized bytes
	 * @throws IOException if a part of the object can't be serialized
	 */
	public static byte[] serializeObject(Serializable object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		// toByteArray runs after the try has closed the stream, and closing flushes the stream's
		// buffered data into bytes.
		return bytes.toByteArray();
	}

	/**
	 * Reads back an object written by {@link #serializeObject(Serializable)} without throwing:
	 * bytes that can't be read (missing, corrupt, or naming a class not on the class path)
	 * are logged and give null, so the caller drops the message.
	 *
	 * @param bytes the serialized object, may be null
	 * @return the object, or null if there is none or it can't be read
	 */
	public static Object deserializeObjectSafe(byte[] bytes)
	{
		// Null bytes give null without logging; only unreadable bytes are logged.
		if (bytes == null)
		{
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
		{
			return in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			// Only the length is logged, never the content of the bytes.
			log.error("Could not deserialize an object of " + bytes.length + " bytes", e);
			return null;
		}
	}
}
