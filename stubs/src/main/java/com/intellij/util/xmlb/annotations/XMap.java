// Stand-in for the host: marks a map property for XML serialization.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface XMap {
  String propertyElementName() default "";

  String entryTagName() default "";

  String keyAttributeName() default "";

  String valueAttributeName() default "";
}
