/*
 * Gives namespaces entries of XPathParamAnnotationMethodEndpointAdapter a NamespaceReference, so
 * each namespace value can resolve to a schema file and offer completion. It serves as its own
 * converter and registry condition. The condition accepts only Prop values of the namespaces
 * property on that adapter class, and string conversion returns its input unchanged, nulls
 * included.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.spring.model.utils.SpringPropertyUtils;
import com.intellij.spring.model.xml.beans.Prop;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.converters.values.GenericDomValueConvertersRegistry;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NamespacePropertyValueConverter extends Converter<String>
  implements CustomReferenceConverter<String>,
             GenericDomValueConvertersRegistry.Provider,
             Condition<Pair<PsiType, GenericDomValue>> {

  public String fromString(@Nullable @NonNls String s, ConvertContext context) {
    return s;
  }

  public String toString(@Nullable String s, ConvertContext context) {
    return s;
  }

  @NotNull
  public PsiReference[] createReferences(GenericDomValue<String> genericDomValue, PsiElement element, ConvertContext context) {
    // A single reference spans the element's whole value range, because the constructor without a
    // range is used; the text is not split.
    final PsiReference[] references = {new NamespaceReference(element)};
    return references;
  }

  public boolean value(final Pair<PsiType, GenericDomValue> pair) {
    final GenericDomValue value = pair.getSecond();
    if (value instanceof Prop) {
      return SpringPropertyUtils.isSpecificProperty(value, "namespaces",
                                                    "org.springframework.ws.server.endpoint.adapter.XPathParamAnnotationMethodEndpointAdapter");
    }
    // Non-Prop values never match, so a plain value of the namespaces property is not handled by
    // this converter.
    return false;
  }

  public Converter getConverter() {
    return this;
  }

  public Condition<Pair<PsiType, GenericDomValue>> getCondition() {
    return this;
  }
}
