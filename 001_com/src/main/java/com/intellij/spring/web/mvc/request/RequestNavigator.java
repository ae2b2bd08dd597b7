/*
 * Extension interface whose implementations, registered under the extension point below, report
 * which HTTP requests they handle and navigate for them.
 */
package com.intellij.spring.web.mvc.request;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface RequestNavigator {

  /**
   * Implementations are found through this identifier.
   */
  ExtensionPointName<RequestNavigator> EP_NAME = ExtensionPointName.create("com.intellij.spring.mvc.requestNavigator");

  boolean accept(@NotNull final NavigatorHttpRequest request);

  void navigate(@NotNull Project project, @NotNull NavigatorHttpRequest request, @NotNull String requestValue);

}
