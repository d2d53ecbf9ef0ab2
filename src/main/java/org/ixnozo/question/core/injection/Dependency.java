/*
 * Marker annotation allowed only on fields and kept at run time, so reflection can find fields
 * such as those BaseManager marks.
 */
package org.ixnozo.question.core.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dependency {
}
