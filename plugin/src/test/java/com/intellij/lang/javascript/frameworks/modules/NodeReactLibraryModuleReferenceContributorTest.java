package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeReactLibraryModuleReferenceContributorTest {
  private static JSModuleReferenceContributor contributor() {
    return JSModuleReferenceContributor.EP_NAME.getExtensionList().stream()
      .filter(c -> c instanceof ReactLibraryModuleReferenceContributor).findFirst().orElseThrow();
  }

  @Test
  void onlyTheBareReactSpecifierGetsReferences() {
    JSModuleReferenceContributor contributor = contributor();
    PsiElement host = new PsiElement() { };
    assertTrue(contributor.isApplicable(host));
    assertEquals(0, contributor.getAllReferences("react/jsx-runtime", host, 1, null).length);
    assertEquals(0, contributor.getAllReferences("./react", host, 1, null).length);
    assertEquals(0, contributor.getCommonJSModuleReferences("preact", host, 1, null).length);
  }
}
