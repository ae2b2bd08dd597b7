/*
 * Checks the scripting context provider: how it names library root types, which file extensions it
 * accepts, and how it detects a framework from a URL using the test bundle's framework list.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreJSScriptingContextProviderTest {
  private final JSScriptingContextProvider provider = new JSScriptingContextProvider();

  @Test
  void rootTypesAreNamedReleaseAndDebugAndOnlyScriptExtensionsAreAccepted() {
    assertEquals("Release", provider.getLibraryTypeName(OrderRootType.CLASSES));
    assertEquals("Debug", provider.getLibraryTypeName(OrderRootType.SOURCES));
    assertNull(provider.getLibraryTypeName(OrderRootType.DOCUMENTATION));
    assertTrue(provider.acceptsExtension("JS"));
    assertTrue(provider.acceptsExtension("ts"));
    // Extensions match without a leading dot and, as JS and ts show, without regard to case.
    assertFalse(provider.acceptsExtension(".js"));
  }

  @Test
  void frameworkIsDetectedFromTheDocumentationBaseUrlWithTheVersionTheMatcherCaptures() {
    // The test bundle: lib1 is LibOne under http://localhost/one/ with the version rule 1\..*
    ScriptingFrameworkDescriptor framework = JSScriptingContextProvider.detectFramework("http://localhost/one/lib-1.4.2.js");
    assertNotNull(framework);
    assertEquals("LibOne", framework.getFrameworkName());
    // The captured version keeps the file suffix, so lib-1.4.2.js gives 1.4.2.js.
    assertEquals("1.4.2.js", framework.getFrameworkVersion());

    ScriptingFrameworkDescriptor unversioned = JSScriptingContextProvider.detectFramework("http://localhost/one/lib.js");
    assertNotNull(unversioned);
    // A URL under the framework's base with no version part still detects the framework, only
    // without a version.
    assertNull(unversioned.getFrameworkVersion());

    assertNull(JSScriptingContextProvider.detectFramework("http://example.org/other.js"));
  }
}
