/*
 * Finds the registered Spring Web Services framework type and checks its id, its display name and
 * the library type class it names.
 */
package com.intellij.spring.ws.library;

import com.intellij.spring.facet.SpringLibraryFrameworkType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringWebServiceFrameworkTypeTest {
  @Test
  void frameworkTypeNamesItsLibrary() {
    SpringLibraryFrameworkType type = SpringLibraryFrameworkType.EP_NAME.findExtensionOrFail(SpringWebServiceFrameworkType.class);
    assertEquals("spring-ws", type.getId());
    assertEquals("Spring Web Services", type.getPresentableName());
    assertEquals(SpringWebServiceLibraryType.class, type.getLibraryTypeClass());
  }
}
