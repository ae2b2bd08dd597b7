/*
 * Resolves and completes an annotation's XPath string against the schema of the payload root on
 * the enclosing method. When the payload root has a namespace file, a local part and a non-blank
 * expression, createReferences builds references through a SpringWebServiceXPathReferenceSet fed
 * with those values. Otherwise it falls back to the superclass. The single reference from
 * createReference and the completion list both use getElementTags, which lists the schema root's
 * element declarations and matches them by their name attribute.
 */
package com.intellij.spring.ws.jam;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.jam.JamSimpleReference;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public class SpringWebServiceXPathReferenceConverter extends AbstractPayloadRootChildrenConverter {

    @NotNull
    @Override
    public PsiReference[] createReferences(final JamStringAttributeElement<String> context) {
        // All four values are read up front and captured by the anonymous set below, so the set
        // works from the values as they were when the references were built.
        final SpringWebServicePayloadRoot payloadRoot = getPayLoadRoot(context);
        if (payloadRoot != null) {
            final PsiFile namespaceFile = payloadRoot.getNamespaceFile();
            final String namespace = payloadRoot.getNamespace();
            final String localPart = payloadRoot.getLocalPart();
            final String xpath = context.getValue();

            // A namespace file plus non-blank localPart and xpath are required. For example,
            // localPart "CountryRequest" with an empty xpath skips the set and takes the
            // superclass path.
            if (namespaceFile != null && !StringUtil.isEmptyOrSpaces(localPart) && !StringUtil.isEmptyOrSpaces(xpath)) {
                final SpringWebServiceXPathReferenceSet set = new SpringWebServiceXPathReferenceSet(context.getPsiLiteral()) {
                    @Override
                    public XmlFile getNamespaceFile() {
                        return (XmlFile) namespaceFile;
                    }

                    @Override
                    public String getNamespace() {
                        return namespace;
                    }

                    @Override
                    public String getLocalPart() {
                        return localPart;
                    }
                };

                final PsiReference[] psiReferences = set.getPsiReferences();

                assert psiReferences != null;
                return psiReferences;
            }
        }
        // Reached when there is no payload root or one of the required values is missing or blank.
        final PsiReference[] psiReferences = super.createReferences(context);

        assert psiReferences != null;
        return psiReferences;
    }

    @NotNull
    @Override
    public JamSimpleReference<String> createReference(final JamStringAttributeElement<String> context) {
        final JamSimpleReference<String> reference = new JamSimpleReference<String>(context) {
            @Override
            public PsiElement resolve() {
                // Blank text resolves to nothing. Otherwise the first element tag whose name
                // attribute equals the text wins, so "CountryRequest" resolves to the value of
                // name="CountryRequest". With no match, the base resolution is used.
                final String value = getValue();
                if (StringUtil.isEmptyOrSpaces(value)) {
                    return null;
                }
                for (XmlTag xmlTag : getElementTags(context)) {
                    final XmlAttribute nameAttr = xmlTag.getAttribute("name");
                    if (nameAttr != null && value.equals(nameAttr.getValue())) {
                        return nameAttr.getValueElement();
                    }
                }
                return super.resolve();
            }
        };

        assert reference != null;
        return reference;
    }

    public LookupElement[] getLookupVariants(JamStringAttributeElement<String> context) {
        // Each element tag becomes one completion item labelled with its name attribute, and
        // XmlTag.EMPTY gives an empty array.
        return ContainerUtil.map2Array(getElementTags(context), LookupElement.class, new Function<XmlTag, LookupElement>() {
            public LookupElement fun(XmlTag xmlTag) {
                return LookupElementBuilder.create(xmlTag.getAttributeValue("name"));
            }
        });

    }

    /**
     * The payload root is found through the method enclosing the annotation. The "element" subtags
     * of the schema root are returned in the root tag's own namespace, such as xs:element under
     * xs:schema. With no method, no payload root, no XML file or no root tag, the result is XmlTag.EMPTY.
     */
    private XmlTag[] getElementTags(JamStringAttributeElement<String> context) {
        final PsiAnnotation psiAnnotation = context.getParentAnnotationElement().getPsiElement();
        // getParentOfType walks up from the annotation to the nearest enclosing method, so this
        // works whether the annotation sits on the method itself or on one of its parameters.
        final PsiMethod method = (PsiMethod) PsiTreeUtil.getParentOfType(psiAnnotation, PsiMethod.class);
        if (method != null) {
            // Unlike createReferences, this looks the payload root up directly on the method
            // through its JAM meta.
            final SpringWebServicePayloadRoot payloadRoot =
              SpringWebServicePayloadRoot.METHOD_META.getJamElement(method);
            if (payloadRoot != null) {
                final PsiFile file = payloadRoot.getNamespaceFile();
                if (file instanceof XmlFile) {
                    final XmlTag rootTag = ((XmlFile) file).getRootTag();
                    if (rootTag != null) {
                        return rootTag.findSubTags("element", rootTag.getNamespace());
                    }
                }
            }
        }
        return XmlTag.EMPTY;
    }
}
