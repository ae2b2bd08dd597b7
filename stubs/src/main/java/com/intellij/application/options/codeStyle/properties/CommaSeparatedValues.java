// Stand-in for the host: marks a code-style string option that holds a comma-separated list.
package com.intellij.application.options.codeStyle.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE_USE})
public @interface CommaSeparatedValues {
}
