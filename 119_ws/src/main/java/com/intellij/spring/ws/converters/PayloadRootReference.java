/*
 * Resolves a payload root element name against the child elements that XsdUtil finds for a given
 * namespace in a given schema file, and offers those element names for completion. The reference
 * is soft, so an unresolved name is not flagged as an error.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.ws.util.XsdUtil;
import com.intellij.util.ArrayUtil;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PayloadRootReference extends PsiReferenceBase<PsiElement> {

  private final XmlFile myXmlFile;
  private final String myNamespace;

  public PayloadRootReference(PsiElement element, TextRange rangeInElement, @NotNull XmlFile file, @NotNull String namespace) {
    super(element, rangeInElement);

    myXmlFile = file;
    myNamespace = namespace;
  }

  @Override
  public PsiElement resolve() {
    Map<String, XsdUtil.XsdElement> childrenMap = XsdUtil.getChildrenElements(myXmlFile, myNamespace);
    // The value is trimmed before lookup, so padding around the name still resolves; an unknown
    // name resolves to null.
    final XsdUtil.XsdElement xsdElement = childrenMap.get(getValue().trim());
    return xsdElement == null ? null : xsdElement.getDeclaration();
  }

  @Override
  public boolean isSoft() {
    return true;
  }

  @NotNull
  public Object[] getVariants() {
    final Set<String> keys = XsdUtil.getChildrenElements(myXmlFile, myNamespace).keySet();
    final Object[] objects = ArrayUtil.toObjectArray(keys);
    return objects;
  }
}
