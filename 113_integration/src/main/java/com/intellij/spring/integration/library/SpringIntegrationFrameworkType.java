/*
 * Declares the Spring library framework type with id "spring-integration", backed by
 * SpringIntegrationLibraryType and shown to users as "Spring Integration".
 */
package com.intellij.spring.integration.library;

import com.intellij.spring.facet.SpringLibraryFrameworkType;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationFrameworkType extends SpringLibraryFrameworkType {
  public SpringIntegrationFrameworkType() {
    super("spring-integration", SpringIntegrationLibraryType.class);
  }

  @NotNull
  public String getPresentableName() {
    return "Spring Integration";
  }
}
