/*
 * Checks the Jest run settings against the shared test-run scope. A suite scope built with a file
 * and test names goes into a scope and back with its kind, path and names intact, and toBuilder
 * copies the settings. Each Jest scope kind maps to its common kind and back, while a directory
 * scope is refused.
 */
package com.intellij.lang.javascript;

import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Jest run-configuration model: settings, their shared test-run scope and the Jest scope kinds. */
class ToolsJestRunSettingsTest {
  @Test
  void jestSettingsGoThroughTheSharedScopeAndBackUnchanged() {
    // The list is mutable so that the later add can show whether the settings took a copy.
    List<String> names = new ArrayList<>(List.of("outer suite", "inner suite"));
    JestRunSettings settings = JestRunSettings.builder()
      .setWorkingDir("/p")
      .setJestOptions("--ci")
      .setScopeKind(JestScopeKind.SUITE)
      .setTestFilePath("/p/src/a.test.js")
      .setTestNames(names)
      .build();
    // the settings keep their own copy of the names
    names.add("later");
    assertEquals(List.of("outer suite", "inner suite"), settings.getTestNames());

    JsTestRunScope scope = settings.getScope();
    assertSame(JsTestRunScopeKind.SUITE, scope.getKind());
    assertEquals("/p/src/a.test.js", scope.getTestFilePath());
    assertEquals(List.of("outer suite", "inner suite"), scope.getTestNames());

    // Building from the scope alone recovers the Jest kind, the file path and the names.
    JestRunSettings back = JestRunSettings.builder().setScope(scope).build();
    assertSame(JestScopeKind.SUITE, back.getScopeKind());
    assertEquals("/p/src/a.test.js", back.getTestFileSystemDependentPath());
    assertEquals(settings.getTestNames(), back.getTestNames());

    JestRunSettings copy = settings.toBuilder().build();
    assertEquals("/p", copy.getWorkingDirSystemDependentPath());
    assertEquals("--ci", copy.getJestOptions());
    assertSame(JestScopeKind.SUITE, copy.getScopeKind());
  }

  @Test
  void everySharedKindButTheDirectoryHasItsJestKind() {
    // Each Jest kind must map to its common kind and back to the same constant, so no two Jest
    // kinds share a common kind.
    for (JestScopeKind kind : JestScopeKind.values()) {
      assertSame(kind, JestScopeKind.getJestScopeKind(kind.getCommonKind()));
    }
    // Jest runs no directory scope: such a scope cannot become Jest settings
    JsTestRunScope directory = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.DIRECTORY).build();
    // The exception comes from setScope itself, before build is called.
    assertThrows(IllegalStateException.class, () -> JestRunSettings.builder().setScope(directory));
  }
}
