/*
 * Gives a XUL-backed JavaScript class implicit members taken from its markup. The class's tag and
 * its descendants are searched, and each property tag that has no child tags and carries a name
 * attribute becomes an implicit element named by that attribute's value. These are fed to the
 * scope processor during resolution, in depth-first document order.
 */
package com.intellij.lang.javascript.frameworks.mozilla;

import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class XulJSClassImpl extends XmlBackedJSClassImpl {
  public XulJSClassImpl(final XmlTag tag) {
    super(tag);
  }

  @Override
  protected void processImplicitMembers(PsiScopeProcessor processor) {
    // The walk starts at the tag backing this class, so that tag itself is tested as well as its
    // descendants.
    XmlTag tag = getParent();
    new PsiElementProcessor() {
      @Override
      public boolean execute(@NotNull final PsiElement element) {
        return execute((XmlTag)element);
      }

      public boolean execute(@NotNull final XmlTag element) {
        if ("property".equals(element.getName()) && element.getSubTags().length == 0) {
          XmlAttribute nameAttribute = element.getAttribute("name");
          if (nameAttribute != null) {
            String value = nameAttribute.getValue();
            // When the processor asks for one name, other properties are skipped rather than
            // reported; a required name "label" lets through only name="label".
            String requiredName = processor instanceof BaseJSSymbolProcessor ? ((BaseJSSymbolProcessor)processor).getRequiredName() : null;
            if (value != null && (requiredName == null || requiredName.equals(value))) {
              // The implicit element is anchored to the name attribute; a false result from the
              // processor propagates up through every recursive call and stops the walk.
              return processor.execute(new JSImplicitElementImpl(value, nameAttribute), ResolveState.initial());
            }
          }
        }
        for (XmlTag tag : element.getSubTags()) {
          if (!execute(tag)) return false;
        }
        return true;
      }
    }.execute(tag);
  }
}
