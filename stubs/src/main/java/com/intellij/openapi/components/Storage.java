// Stand-in for the host: a file a settings component is stored in.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
  String value() default "";

  String file() default "";

  RoamingType roamingType() default RoamingType.DEFAULT;

  boolean deprecated() default false;
}
