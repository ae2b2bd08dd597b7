// Stand-in for the host: the Spring Boot plug-in's failure to read a running application.
package com.intellij.spring.boot.run.lifecycle;

import org.jetbrains.annotations.Nullable;

public class LifecycleException extends Exception {
  public LifecycleException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
