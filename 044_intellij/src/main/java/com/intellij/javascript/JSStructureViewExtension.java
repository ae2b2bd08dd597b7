/*
 * Builds structure-view entries and finds the current editor element for XML tags that carry
 * script code. Both public methods use findScriptFile to turn the tag into a script element.
 * getChildren also follows a language-namespace `Script` tag's `source` attribute to an included
 * script file. Otherwise a JavaScript child element is used, or a JavaScript file injected into
 * the tag's text. getCurrentEditorElement skips the file-reference step and, for an injected
 * fragment, moves to that fragment's editor. Both methods return null when no script is found.
 */
package com.intellij.javascript;

import com.intellij.ide.structureView.StructureViewExtension;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.structureView.JSStructureViewElement;
import com.intellij.lang.javascript.structureView.JSStructureViewModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceUtil;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSStructureViewExtension implements StructureViewExtension {
  /**
   * Because the registered type is XmlTag, findScriptFile can cast its parent argument to XmlTag
   * without a check.
   */
  public Class<? extends PsiElement> getType() {
    return XmlTag.class;
  }

  public StructureViewTreeElement[] getChildren(PsiElement parent) {
    JSElement element = findScriptFile(parent, true);
    if (element != null) {
      // Only the wrapper's children are returned, so the script's members appear directly under
      // the tag rather than under an extra script node.
      return new JSStructureViewElement(element, false).getChildren();
    }
    return null;
  }

  public Object getCurrentEditorElement(Editor editor, PsiElement parent) {
    JSElement element = findScriptFile(parent, false);
    if (element != null) {
      PsiFile file = element.getContainingFile();
      // Inside an injected fragment the structure model is given the editor for the injected file
      // rather than the host editor.
      if (InjectedLanguageManager.getInstance(element.getProject()).isInjectedFragment(file)) {
        editor = InjectedLanguageUtil.getInjectedEditorForInjectedFile(editor, file);
      }
      return new JSStructureViewModel(element, editor).getCurrentEditorElement();
    }
    return null;
  }

  /**
   * Lookup order: the `source` reference first, if respectFileReferences is set, then a direct
   * JavaScript child, then an injected file. For example, `<Script source="a.js"/>` returns the
   * resolved file only if it is a JSFile; a missing attribute or a non-JavaScript target falls
   * through to the inline lookup.
   */
  private static JSElement findScriptFile(final PsiElement parent, boolean respectFileReferences) {
    JSElement element = null;
    XmlTag xmlTag = (XmlTag)parent;
    String name = xmlTag.getLocalName();
    if (respectFileReferences && "Script".equals(xmlTag.getLocalName()) && JavaScriptSupportLoader.isLanguageNamespace(xmlTag.getNamespace())) {
      XmlAttribute sourceAttribute = xmlTag.getAttribute("source");

      PsiFile includedFile = sourceAttribute == null? null : FileReferenceUtil.findFile(sourceAttribute.getValueElement());
      if (includedFile instanceof JSFile) return (JSFile)includedFile;
    }
    // This check ignores case, so both `script` and `Script` tags reach the inline lookup.
    if ("script".equalsIgnoreCase(name)) {
      element = (JSElement)PsiTreeUtil
        .getChildOfType(xmlTag, JSElement.class);

      if (element == null) {
        // A one-element array lets the anonymous visitor store its result, since a captured local
        // must be effectively final.
        final JSFile[] injectedFile = new JSFile[1];
        for(XmlTagChild c:xmlTag.getValue().getChildren()) {
          if (c instanceof PsiLanguageInjectionHost) {
            InjectedLanguageUtil.enumerate(c, new PsiLanguageInjectionHost.InjectedPsiVisitor() {
              public void visit(@NotNull final PsiFile injectedPsi, @NotNull final List<? extends PsiLanguageInjectionHost.Shred> places) {
                  // If several text children inject JavaScript, each later file overwrites the
                  // earlier one, so the last one visited is returned.
                  if (injectedPsi instanceof JSFile) injectedFile[0] = (JSFile)injectedPsi;
              }
            });
          }
        }
        if (injectedFile[0] != null) element = injectedFile[0];
      }
    }
    return element;
  }
}
