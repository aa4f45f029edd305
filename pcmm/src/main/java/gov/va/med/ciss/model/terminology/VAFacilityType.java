/*
 * Maps one row of the read-only SDSADM.STD_FACILITYTYPE table to an entity with an identifier,
 * code, name and a flag for whether the type treats patients. Hibernate's @Immutable means changes
 * made to loaded instances are not written back. The JPA annotations sit on the getters, so the
 * provider reads and fills the fields through them, and it uses the protected setters to load
 * rows. Jackson serializes only the four properties listed in @JsonIncludeProperties.
 */
package gov.va.med.ciss.model.terminology;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * The type of a VA facility (medical center, outpatient clinic, VISN office...) from the standard data
 * service; read only.
 */
@Entity
@Immutable
@Table(name = "STD_FACILITYTYPE", schema = "SDSADM")
@JsonIncludeProperties({ "identifier", "code", "name", "medicalTreating" })
public class VAFacilityType implements Serializable
{
	private static final long serialVersionUID = 3640563342787718934L;

	private Long identifier;
	private String code;
	private String name;
	// Primitive, so an instance built in code and never loaded reads as false rather than null.
	private boolean medicalTreating;

	@Id
	@Column(name = "ID")
	public Long getIdentifier()
	{
		return identifier;
	}

	protected void setIdentifier(Long identifier)
	{
		this.identifier = identifier;
	}

	@Column(name = "CODE", length = 20)
	public String getCode()
	{
		return code;
	}

	protected void setCode(String code)
	{
		this.code = code;
	}

	@Column(name = "NAME", length = 200)
	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return whether facilities of this type treat patients
	 */
	@Column(name = "MEDICALTREATING")
	public boolean isMedicalTreating()
	{
		return medicalTreating;
	}

	protected void setMedicalTreating(boolean medicalTreating)
	{
		this.medicalTreating = medicalTreating;
	}

	@Override
	public String toString()
	{
		// Shows only the code, so two types with the same code print alike, and an unset code
		// prints as "VAFacilityType[null]".
		return "VAFacilityType[" + getCode() + "]";
	}
}
