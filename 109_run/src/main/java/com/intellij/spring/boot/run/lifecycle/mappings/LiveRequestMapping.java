package com.intellij.spring.boot.run.lifecycle.mappings;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request mapping of a running application, as its actuator reports it.
 */
public interface LiveRequestMapping {
  @NotNull
  String getMapping();

  @NotNull
  String getPath();

  @NotNull
  List<String> getRequestMethods();

  @Nullable
  String getBean();

  @Nullable
  LiveHandlerMethod getMethod();

  boolean canNavigate();
}
