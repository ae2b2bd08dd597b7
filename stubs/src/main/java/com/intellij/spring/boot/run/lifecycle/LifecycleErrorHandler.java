// Stand-in for the host: the Spring Boot plug-in's handler of lifecycle errors.
package com.intellij.spring.boot.run.lifecycle;

public interface LifecycleErrorHandler {
  void handleLifecycleError(String message);
}
