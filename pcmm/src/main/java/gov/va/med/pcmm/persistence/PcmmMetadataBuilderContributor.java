package gov.va.med.pcmm.persistence;

import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.spi.MetadataBuilderContributor;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.ZonedDateTimeType;

/**
 * Registers what the PCMM mappings and queries name beyond Hibernate's own: the type name
 * "persistentDateTime" for ZonedDateTime columns and the HQL functions add_day / add_month.
 */
public class PcmmMetadataBuilderContributor implements MetadataBuilderContributor
{
	@Override
	public void contribute(MetadataBuilder metadataBuilder)
	{
		// Lets mappings write @Type(type = "persistentDateTime") for ZonedDateTime columns.
		metadataBuilder.applyBasicType(ZonedDateTimeType.INSTANCE, "persistentDateTime");
		// ?1 is the count and ?2 the date: add_day(3, d) becomes dateadd(day, 3, d). The SQL is
		// passed through as written, so the database must support dateadd.
		metadataBuilder.applySqlFunction("add_day", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "dateadd(day, ?1, ?2)"));
		metadataBuilder.applySqlFunction("add_month", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "dateadd(month, ?1, ?2)"));
	}
}
