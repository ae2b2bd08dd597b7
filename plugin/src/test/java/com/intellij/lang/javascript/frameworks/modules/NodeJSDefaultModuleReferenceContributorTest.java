/*
 * Checks the registered JSDefaultModuleReferenceContributor. Remote http and https specifiers get
 * no references and resolve to nothing. Relative specifiers add nothing through
 * addNodeModulesDependencies.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeJSDefaultModuleReferenceContributorTest {
  /**
   * Taken from the registered extensions, so the test exercises the instance the plug-in
   * registers. orElseThrow fails the test if none is registered.
   */
  private static JSModuleReferenceContributor contributor() {
    return JSModuleReferenceContributor.EP_NAME.getExtensionList().stream()
      .filter(c -> c instanceof JSDefaultModuleReferenceContributor).findFirst().orElseThrow();
  }

  @Test
  void remoteUrlImportsGetNoReferencesAndResolveToNothing() {
    JSModuleReferenceContributor contributor = contributor();
    PsiElement host = new PsiElement() { };
    assertEquals(0, contributor.getAllReferences("https://cdn.example.com/lib.js", host, 1, null).length);
    assertTrue(contributor.resolveReferences(host, "http://cdn.example.com/lib.js").isEmpty());
  }

  @Test
  void relativePathsAddNoNodeModulesTrackers() {
    List<Object> deps = new ArrayList<>();
    // Both the ./ and ../ forms are tried with a null first argument, and the list must stay empty
    // after each.
    JSDefaultModuleReferenceContributor.addNodeModulesDependencies(null, deps, "./util");
    JSDefaultModuleReferenceContributor.addNodeModulesDependencies(null, deps, "../lib/index");
    assertTrue(deps.isEmpty());
  }
}
