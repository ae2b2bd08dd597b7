// Stand-in for the host: the Spring model of one configuration (an XML file or a configuration class).
package com.intellij.spring.contexts.model;

import com.intellij.openapi.module.Module;
import com.intellij.spring.CommonSpringModel;
import org.jetbrains.annotations.NotNull;

public interface LocalModel<T> extends CommonSpringModel {
  @NotNull T getConfig();

  @Override
  @NotNull Module getModule();
}
