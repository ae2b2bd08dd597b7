/*
 * Adds JavaScript structure-view entries beneath XML tags that contain or point to script code.
 * findScriptFile chooses the JavaScript for a tag. When file references count, a Script tag in a
 * JavaScript language namespace yields the JS file named by its source attribute. Otherwise a tag
 * named script, in any case, yields a direct JSElement child or, failing that, a JavaScript file
 * injected into its value. getChildren builds the tree entries from that element, and
 * getCurrentEditorElement asks a structure model over it where the editor is.
 */
package com.intellij.javascript;

import com.intellij.ide.structureView.StructureViewExtension;
import com.intellij.ide.structureView.StructureViewTreeElement;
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

public class JSStructureViewExtension implements StructureViewExtension{

  public Class<? extends PsiElement> getType() {
    // findScriptFile casts its parent to XmlTag and relies on this type.
    return XmlTag.class;
  }

  public StructureViewTreeElement[] getChildren(final PsiElement parent) {
    // Source files are followed here; null means the tag adds no children.
    final JSElement js = findScriptFile(parent, true);
    if (js != null) {
      return new JSStructureViewElement(js, false).getChildren();
    }
    return null;
  }

  public Object getCurrentEditorElement(final Editor editor, final PsiElement parent) {
    // File references are not followed here, so only script inside the tag itself counts.
    final JSElement js = findScriptFile(parent, false);
    if (js != null){
      // An editor is opened for the file holding the script, and the model built over it reports
      // the element at that editor's caret.
      return new JSStructureViewModel(js, InjectedLanguageUtil.openEditorFor(js.getContainingFile(), js.getProject())).getCurrentEditorElement();
    }
    return null;
  }

  private static JSElement findScriptFile(final PsiElement parent, boolean respectFileReferences) {
    JSElement js = null;
    final XmlTag xmlTag = (XmlTag)parent;
    String name = xmlTag.getLocalName();

    // This name test is case-sensitive, unlike the later "script" test, which ignores case.
    if (respectFileReferences && "Script".equals(xmlTag.getLocalName()) &&
        JavaScriptSupportLoader.isLanguageNamespace(xmlTag.getNamespace())) {

      XmlAttribute sourceAttribute = xmlTag.getAttribute("source");
      // A missing source attribute or an unresolved file gives null, and the search falls through
      // to inline script.
      final PsiFile includedFile = sourceAttribute == null ? null : FileReferenceUtil.findFile(sourceAttribute.getValueElement());

      if (includedFile instanceof JSFile) {
        return (JSFile)includedFile;
      }
    }

    if ("script".equalsIgnoreCase(name)){
      // A direct JavaScript child is preferred over injected code.
      js = PsiTreeUtil.getChildOfType(xmlTag, JSElement.class);

      if (js == null) {
        // A one-slot array lets the anonymous visitor hand back its result, since captured locals
        // must be final.
        final JSFile[] injectedFile = new JSFile[1];

        for(XmlTagChild child:xmlTag.getValue().getChildren()) {
          if (child instanceof PsiLanguageInjectionHost) {
            InjectedLanguageUtil.enumerate(child, new PsiLanguageInjectionHost.InjectedPsiVisitor() {
              public void visit(@NotNull PsiFile injectedPsi, @NotNull List<PsiLanguageInjectionHost.Shred> places) {
                if (injectedPsi instanceof JSFile) {
                  // If several injected JavaScript files are visited, the last one wins.
                  injectedFile[0] = (JSFile) injectedPsi;
                }
              }
            });
          }
        }
        if (injectedFile[0] != null) js = injectedFile[0];
      }
    }
    return js;
  }
}
