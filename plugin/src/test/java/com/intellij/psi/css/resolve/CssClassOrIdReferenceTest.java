/*
 * Builds CssClassOrIdReference objects over a PSI element that only supplies text, with the id and
 * explicit-class-mark answers fixed for each case. It checks the range in the element, the
 * canonical text, softness, the message key for each kind, and resolving without stylesheets.
 */
package com.intellij.psi.css.resolve;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A class or id reference covers the name only, is soft, and says which kind is unresolved. */
class CssClassOrIdReferenceTest {
  private static CssClassOrIdReference reference(String text, boolean id, boolean classMark) {
    PsiElement element = new PsiElement() {
      @Override
      public String getText() {
        return text;
      }
    };
    return new CssClassOrIdReference(element, null) {
      @Override
      protected boolean isId() {
        return id;
      }

      @Override
      protected boolean hasExplicitClassMark() {
        return classMark;
      }
    };
  }

  @Test
  void rangeDropsTheMarkOfItsKind() {
    // An id drops the leading #, so #foo gives range 1..4 and text foo. A class without a mark
    // covers all of btn, 0..3, and empty text gives the empty range 0..0.
    assertEquals(new TextRange(1, 4), reference("#foo", true, false).getRangeInElement());
    assertEquals("foo", reference("#foo", true, false).getCanonicalText());
    assertEquals(new TextRange(0, 3), reference("btn", false, false).getRangeInElement());
    assertEquals("btn", reference(".btn", false, true).getCanonicalText());
    assertEquals(new TextRange(0, 0), reference("", true, false).getRangeInElement());
  }

  @Test
  void softWithAMessageForItsKindAndNoTargetsWithoutStylesheets() {
    CssClassOrIdReference id = reference("#foo", true, false);
    assertTrue(id.isSoft());
    assertEquals("invalid.css.id.reference", id.getUnresolvedMessagePattern());
    assertEquals("invalid.css.class.reference", reference("foo", false, false).getUnresolvedMessagePattern());
    assertEquals(0, id.multiResolve(false).length);
    assertNull(id.resolve());
  }
}
