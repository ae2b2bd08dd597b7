/*
 * Looks up the framework type registered for the integration library by class, which fails the
 * test if it is absent. It then checks its id, display name and library type class.
 */
package com.intellij.spring.integration.library;

import com.intellij.spring.facet.SpringLibraryFrameworkType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringIntegrationFrameworkTypeTest {
  @Test
  void frameworkTypeNamesItsLibrary() {
    SpringLibraryFrameworkType type = SpringLibraryFrameworkType.EP_NAME.findExtensionOrFail(SpringIntegrationFrameworkType.class);
    assertEquals("spring-integration", type.getId());
    assertEquals("Spring Integration", type.getPresentableName());
    assertEquals(SpringIntegrationLibraryType.class, type.getLibraryTypeClass());
  }
}
