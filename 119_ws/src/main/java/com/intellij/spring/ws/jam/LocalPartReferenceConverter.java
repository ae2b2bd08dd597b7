/*
 * Resolves and completes the localPart attribute of a payload-root annotation against the schema
 * that the annotation's namespace attribute points to. Resolution and completion both go through
 * getXsdElements. That method starts from the payload root found for the attribute context. It
 * then asks XsdUtil for the children of that XML file under the payload root's namespace string.
 */
package com.intellij.spring.ws.jam;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.jam.JamSimpleReference;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.ws.util.XsdUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LocalPartReferenceConverter extends AbstractPayloadRootChildrenConverter {

  @NotNull
  @Override
  public JamSimpleReference<String> createReference(final JamStringAttributeElement<String> context) {
    // Blank attribute text resolves to nothing. Other text is looked up as a key in the schema
    // map, so "CountryRequest" resolves to that entry's declaration when the key is present, and
    // to the base reference's result when it is absent.
    final JamSimpleReference<String> reference =
      new JamSimpleReference<String>(context) {
        @Override
        public PsiElement resolve() {
          final String value = getValue();
          if (StringUtil.isEmptyOrSpaces(value)) {
            return null;
          }
          final XsdUtil.XsdElement xsdElement = getXsdElements(context).get(value);
          if (xsdElement != null) {
            return xsdElement.getDeclaration();
          }
          return super.resolve();
        }
      };

    assert reference != null;
    return reference;
  }

  public LookupElement[] getLookupVariants(JamStringAttributeElement<String> context) {
    // Each schema entry becomes one completion item labelled by its name, so an empty map gives an
    // empty array.
    return ContainerUtil.map2Array(getXsdElements(context).values(), LookupElement.class, new Function<XsdUtil.XsdElement, LookupElement>() {
      public LookupElement fun(XsdUtil.XsdElement xsdElement) {
        return LookupElementBuilder.create(xsdElement.getName());
      }
    });

  }

  @NotNull
  private Map<String, XsdUtil.XsdElement> getXsdElements(final JamStringAttributeElement<String> context) {
    // An immutable empty map is returned when there is no payload root or the namespace attribute
    // does not convert to an XML file, so resolve and completion can look up and iterate without
    // null checks.
    final SpringWebServicePayloadRoot payloadRoot = getPayLoadRoot(context);
    if (payloadRoot != null) {
      final PsiFile namespaceFile = payloadRoot.getNamespaceFile();
      if (namespaceFile instanceof XmlFile) {
        final Map<String, XsdUtil.XsdElement> childrenElements =
          XsdUtil.getChildrenElements((XmlFile)namespaceFile, payloadRoot.getNamespace());

        assert childrenElements != null;
        return childrenElements;
      }
    }
    final Map<String, XsdUtil.XsdElement> childrenElements = Collections.emptyMap();
    assert childrenElements != null;
    return childrenElements;
  }

}
