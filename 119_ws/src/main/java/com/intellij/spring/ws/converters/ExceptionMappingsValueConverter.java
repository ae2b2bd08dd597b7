/*
 * Treats exception-mapping values of SoapFaultMappingExceptionResolver as plain strings and
 * attaches a SoapFaultReference, so the fault code can be resolved and completed. The registry
 * condition accepts Prop entries of the exceptionMappings property, and any other value of the
 * defaultFault property on that resolver class. Conversion is identity in both directions; only
 * the reference range is computed.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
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

public class ExceptionMappingsValueConverter extends Converter<String>
    implements CustomReferenceConverter,
               GenericDomValueConvertersRegistry.Provider,
               Condition<Pair<PsiType, GenericDomValue>> {

  public String fromString(@Nullable @NonNls String s, ConvertContext context) {
    return s;
  }

  public String toString(@Nullable String s, ConvertContext context) {
    return s;
  }

  @NotNull
  public PsiReference[] createReferences(GenericDomValue genericDomValue, PsiElement element, ConvertContext context) {
    final TextRange textRange = getTextRange(element);
    // A null range means the text has no comma, and the single-argument constructor then falls
    // back to the reference's default range.
    final PsiReference[] references = {textRange == null ? new SoapFaultReference(element) : new SoapFaultReference(element, textRange)};
    return references;
  }

  // Only the fault code before the first comma is referenced.
  @Nullable
  private TextRange getTextRange(@NotNull PsiElement element) {
    String text = ElementManipulators.getValueText(element);
    int offset = ElementManipulators.getOffsetInElement(element);
    // Example: for value text "AB,msg" at offset 1, the comma is at index 2, so the range runs
    // from 1 to 3 and covers "AB". The offset is added because the range is relative to the whole
    // element, not to its value text.
    int start = text.indexOf(",");
    return start >= 0
           ? new TextRange(offset, offset + start)
           : null;
  }

  public Converter getConverter() {
    return this;
  }

  public Condition<Pair<PsiType, GenericDomValue>> getCondition() {
    return this;
  }

  public boolean value(final Pair<PsiType, GenericDomValue> pair) {
    final GenericDomValue value = pair.getSecond();
    if (value instanceof Prop) {
      return SpringPropertyUtils.isSpecificProperty(value, "exceptionMappings",
                                                    "org.springframework.ws.soap.server.endpoint.SoapFaultMappingExceptionResolver");
    }
    // Non-Prop values are checked against the defaultFault property rather than rejected.
    return SpringPropertyUtils.isSpecificProperty(value, "defaultFault",
                                                  "org.springframework.ws.soap.server.endpoint.SoapFaultMappingExceptionResolver");
  }
}
