/*
 * Finds the Haml Extract Partial handler at the extractIncludeHandler extension point and checks
 * which element ranges it accepts, the language it extracts in and its action title. Tags are
 * stubs whose only behaviour is their parent.
 */
package org.jetbrains.plugins.haml.refactoring;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.haml.HAMLLanguage;
import org.jetbrains.plugins.haml.psi.impl.HAMLTagImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Extract Partial in Haml, joined as the language's extract-include handler: only sibling tags are extracted. */
class HAMLExtractPartialHandlerTest {
  /**
   * Two tags count as siblings here only through this parent; nothing else about the tag is set.
   */
  private static HAMLTagImpl tagIn(PsiElement parent) {
    return new HAMLTagImpl() {
      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
  }

  @Test
  void onlyTagsUnderOneParentAreExtractedAsAPartial() {
    HAMLExtractPartialHandler handler = ExtensionPointName.<Object>create("com.intellij.refactoring.extractIncludeHandler")
      .findExtensionOrFail(HAMLExtractPartialHandler.class);
    // Two distinct parents, told apart by identity, so tags under body and tags under footer are
    // not siblings.
    PsiElement body = new PsiElement() { };
    PsiElement footer = new PsiElement() { };
    assertTrue(handler.verifyChildRange(tagIn(body), tagIn(body)));
    assertFalse(handler.verifyChildRange(tagIn(body), tagIn(footer)));
    // A range with no end element is refused.
    assertFalse(handler.verifyChildRange(tagIn(body), null));
    assertSame(HAMLLanguage.INSTANCE, handler.getLanguageForExtract(tagIn(body)));
    assertEquals("Partial...", handler.getActionTitle());
  }
}
