/*
 * Tests the QML documentation target, which is built from a target element and a source element.
 * Its presentation text comes from the target element, it yields no documentation here, and its
 * pointer is created once and dereferences to a target holding the same element. The second test
 * builds pointers directly: a target pointer that resolves to null makes dereference return null,
 * while a source pointer that resolves to null still yields a target.
 */
package com.intellij.lang.qml.documentation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.documentation.DocumentationTarget;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The QML documentation popup target: what the host shows for an element, and how the target is restored later. */
class NodeQmlTest {
  /**
   * Anonymous element that supplies only its text, which is enough for the presentation asserted
   * below.
   */
  private static PsiElement element(String text) {
    return new PsiElement() {
      @Override
      public String getText() {
        return text;
      }
    };
  }

  @Test
  void targetShowsTheElementTextAndIsRestoredThroughItsOnePointer() {
    PsiElement item = element("rootItem");
    // The first argument becomes the target element and supplies the shown text; the second is the
    // source, here rootItem.width.
    QmlElementDocumentationTarget target = new QmlElementDocumentationTarget(item, element("rootItem.width"));
    assertEquals("rootItem", target.computePresentation().getPresentableText());
    // no provider HTML means no documentation at all
    assertNull(target.computeDocumentation());

    Pointer<? extends DocumentationTarget> pointer = target.createPointer();
    // A second createPointer call returns the very same instance, so the pointer is made once per
    // target.
    assertSame(pointer, target.createPointer());
    DocumentationTarget restored = pointer.dereference();
    assertInstanceOf(QmlElementDocumentationTarget.class, restored);
    // The restored target holds the identical element object, not an equal copy.
    assertSame(item, ((QmlElementDocumentationTarget)restored).getTargetElement());
  }

  @Test
  void aLostTargetDropsTheWholeTargetButALostSourceOnlyItsContext() {
    PsiElement item = element("button");
    // A pointer whose dereference yields null, as for an element that can no longer be found.
    Pointer<PsiElement> lost = () -> null;
    assertNull(new QmlElementDocumentationTarget.QmlElementDocumentationTargetPointer(item.getProject(), lost, () -> item).dereference());

    // The arguments are project, target pointer, source pointer; only the source is lost here, and
    // the element still comes back.
    QmlElementDocumentationTarget withoutSource =
      new QmlElementDocumentationTarget.QmlElementDocumentationTargetPointer(item.getProject(), () -> item, lost).dereference();
    assertNotNull(withoutSource);
    assertSame(item, withoutSource.getTargetElement());
  }
}
