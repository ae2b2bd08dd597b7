/*
 * Resolves slash-separated XPath text inside a Java string literal against XML Schema declarations
 * and configured namespace prefixes. The literal's value is first split on '/', and each segment
 * is then split on ':', so "tns:order" yields a prefix reference for "tns" and a value reference
 * for "order". Value references form a chain: the first one looks up children of the root element
 * that subclasses supply through getNamespaceFile, getNamespace and getLocalPart. Each later value
 * reference looks up children of whatever the previous value reference resolved to, so one
 * unresolved step leaves every later step unresolved.
 */
package com.intellij.spring.ws.jam;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.util.ReferenceSetBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.spring.ws.util.SpringWebServiceJamUtil;
import com.intellij.spring.ws.util.XsdUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xml.GenericAttributeValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpringWebServiceXPathReferenceSet extends ReferenceSetBase<PsiReference> {

  public SpringWebServiceXPathReferenceSet(@NotNull PsiLiteral element) {
    // The split starts at the value's offset inside the literal, so the quote characters are never
    // part of a segment.
    super(ElementManipulators.getValueText(element), element, ElementManipulators.getOffsetInElement(element), '/');
  }

  @Override
  protected List<PsiReference> createReferences(TextRange range, int index) {
    // The range is relative to the whole literal, including its opening quote, so the substring is
    // cut from the element's full text rather than from the value alone.
    final PsiElement element = getElement();
    final String string = getText(range, element);
    // each path segment is split into a namespace prefix and a local name
    return new ReferenceSetBase<PsiReference>(string, element, range.getStartOffset(), ':') {
      @Override
      protected PsiReference createReference(TextRange range, int index) {
        // Within a segment the piece at inner index 0 always becomes a prefix reference, so a
        // segment with no colon is treated as a prefix only.
        return index == 0 ? new XPathPrefixReference(element, range, this, index) : new XPathValueReference(element, range, this, index);
      }

    }.getReferences();
  }

  private static String getText(@NotNull final TextRange range, @NotNull final PsiElement element) {
    return range.substring(element.getText());
  }

  @Override
  public boolean isSoft() {
    // References are created non-soft as well, so unresolved segments are not treated as optional.
    return false;
  }

  public abstract XmlFile getNamespaceFile();

  public abstract String getLocalPart();

  @Nullable
  public abstract String getNamespace();

  /**
   * Checks a prefix typed in the path against the one prefix configured in the module for this
   * set's namespace URI.
   */
  public class XPathPrefixReference extends PsiReferenceBase<PsiElement> {
    private final ReferenceSetBase<PsiReference> myReferenceSetBase;
    private final int myIndex;

    public XPathPrefixReference(final PsiElement element,
                                final TextRange range,
                                final ReferenceSetBase<PsiReference> referenceSetBase,
                                final int index) {
      super(element, range, false);
      myReferenceSetBase = referenceSetBase;
      myIndex = index;
    }

    @Override
    public PsiElement resolve() {
      final Module module = ModuleUtilCore.findModuleForPsiElement(getElement());
      if (module != null) {
        final Map<String, GenericAttributeValue<String>> attributeValueMap = SpringWebServiceJamUtil.getXPathNamespacePrefixes(module);
        // The module map is keyed by namespace URI, so only the prefix bound to getNamespace() can
        // match; any other prefix stays unresolved.
        final GenericAttributeValue<String> keyValue = attributeValueMap.get(getNamespace());
        if (keyValue != null && getValue().equals(keyValue.getStringValue())) {
          // Resolving to the attribute that declares the prefix lets navigation jump to the
          // configuration where it is bound.
          return keyValue.getXmlAttribute();
        }
      }

      return null;
    }

    @NotNull
    public Object[] getVariants() {
      final Module module = ModuleUtilCore.findModuleForPsiElement(getElement());
      if (module != null) {
        final Map<String, GenericAttributeValue<String>> attributeValueMap = SpringWebServiceJamUtil.getXPathNamespacePrefixes(module);
        final GenericAttributeValue<String> keyValue = attributeValueMap.get(getNamespace());
        if (keyValue != null) {
          final String prefix = keyValue.getStringValue();
          if (!StringUtil.isEmptyOrSpaces(prefix)) {
            // Completion offers at most one choice: the configured prefix for this namespace,
            // skipped if blank.
            return new String[] {prefix};
          }
        }
      }

      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }
  }

  private class XPathValueReference extends PsiReferenceBase<PsiElement> {
    private final ReferenceSetBase<PsiReference> myReferenceSetBase;
    private final int myIndex;

    public XPathValueReference(final PsiElement element,
                               final TextRange range,
                               final ReferenceSetBase<PsiReference> referenceSetBase,
                               final int index) {
      super(element, range, false);
      myReferenceSetBase = referenceSetBase;
      myIndex = index;
    }

    @Nullable
    public XmlTag getParentTag() {
      // For "tns:order/tns:item", the reference for "item" finds "order" as its predecessor, while
      // "order" has none and falls back to the root declaration.
      final XPathValueReference lastReference = getPreviousReference();
      if (lastReference == null) {
        final String namespace = getNamespace();
        final XmlFile xmlFile = getNamespaceFile();
        final String localPart = getLocalPart();
        // Without a schema file, a local part and a namespace there is no root to start from, so
        // the whole chain stays unresolved.
        if (xmlFile == null || StringUtil.isEmptyOrSpaces(localPart) || StringUtil.isEmptyOrSpaces(namespace)) {
          return null;
        }
        final XsdUtil.XsdElement element = XsdUtil.findXsdElement(xmlFile, namespace, localPart);
        return element == null ? null : element.getDeclaration();
      }

      final PsiElement parentTagElement = lastReference.resolve();
      return parentTagElement instanceof XmlTag ? (XmlTag)parentTagElement : null;
    }

    @Nullable
    private XPathValueReference getPreviousReference() {
      XPathValueReference previousReference = null;
      // The scan covers every reference of the outer set across all segments, skipping prefix
      // references, and stops at this one, so the last value reference seen before it is its
      // predecessor.
      for (final PsiReference psiReference : getPsiReferences()) {
        if (psiReference.equals(this)) return previousReference != null ? previousReference : null;
        if (psiReference instanceof XPathValueReference) {
          previousReference = (XPathValueReference)psiReference;
        }
      }
      return null;
    }

    public PsiElement resolve() {
      final String value = getValue();
      final String namespace = getNamespace();
      final XmlTag parentTag = getParentTag();
      if (parentTag != null && namespace != null) {
        // The child is matched by its plain name within the namespace; the prefix text itself
        // plays no part here.
        final XsdUtil.XsdElement xsdElement = XsdUtil.getChildrenElements(parentTag, namespace).get(value);
        if (xsdElement != null) return xsdElement.getDeclaration();
      }
      return null;
    }

    @NotNull
    public Object[] getVariants() {
      final String namespace = getNamespace();
      final XmlTag parentTag = getParentTag();

      if (parentTag != null && namespace != null) {
        // Completion lists every child element name the schema allows under the parent tag.
        final Set<String> children = XsdUtil.getChildrenElements(parentTag, namespace).keySet();
        return ArrayUtil.toObjectArray(children);
      }

      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }
  }
}
