package gov.va.med.pcmm.util.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a void method of a Spring bean whose call is put off until just before the
 * current transaction commits (so that it sees all the changes the transaction made).
 * Called with no transaction active, the method runs at once.
 * {@link BeforeCommitAspect} does the work.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeCommit
{
}
