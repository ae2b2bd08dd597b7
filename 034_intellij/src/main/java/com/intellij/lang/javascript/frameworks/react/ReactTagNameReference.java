package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

/**
 * Tag name reference of a JSX tag: resolves to the component or the intrinsic tag the name denotes.
 */
public class ReactTagNameReference extends TagNameReference {
  public ReactTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    super(nameElement, startTagFlag);
  }

  @Override
  public @Nullable PsiElement resolve() {
    XmlTag tag = getTagElement();
    // Tags outside JSX keep the plain HTML resolve.
    if (tag == null || ReactXmlExtension.nonJsxTag(tag)) return super.resolve();

    ResolveResult[] results = ReactXmlExtension.hasQualifiedName(tag)
                              ? ReactXmlExtension.resolveQualifiedComponent(tag)
                              : ReactXmlExtension.resolveTopLevelTagOrComponent(tag);
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element != null) return element;
    }
    // Falls back to the plain HTML resolve when no component or tag is found.
    return super.resolve();
  }
}
