package gov.va.med.pcmm.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A Java object kept in the database in serialized form (a team's last validation result, the VistA
 * sign-in of the user who last changed a team).
 */
@Entity
@Table(name = "BINARY_OBJECT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "BINARY_OBJECT_ID"))
public class BinaryObject extends AbstractPCMMPersistent<BinaryObject>
{
	private static final long serialVersionUID = 2913040862436564839L;

	private byte[] data;

	public BinaryObject()
	{
	}

	/**
	 * Holds the serialized form of the object.
	 */
	public BinaryObject(Serializable object)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The object and everything it references must be serializable, else
		// IllegalArgumentException.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("Object can't be serialized: " + object.getClass().getName(), e);
		}
		// Read after the stream is closed, so buffered bytes are flushed into the array first.
		this.data = bytes.toByteArray();
	}

	@Lob
	@Column(name = "DATA")
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * @return the object read back from its serialized form, or null if none is held
	 */
	@Transient
	@SuppressWarnings("unchecked")
	public <V> V getObject()
	{
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// Unchecked cast: a wrong V fails with ClassCastException in the caller, not here. A
			// class that has since changed incompatibly or is gone gives IllegalStateException.
			return (V) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Stored object can't be read (binary object " + getId() + ")", e);
		}
	}
}
