// Stand-in for the host: the order in which project data services run.
package com.intellij.openapi.externalSystem.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
  int value();
}
