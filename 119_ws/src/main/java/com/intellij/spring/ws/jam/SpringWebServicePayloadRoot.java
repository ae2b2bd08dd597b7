/*
 * Models the payload-root annotation on an endpoint method. localPart is kept as a string, while
 * namespace is converted to a schema file by NamespaceReferenceConverter. The static block wires
 * both attribute metas into the annotation meta and registers the XPath parameter query on the
 * method meta, so annotated parameters become children. The localPart and XPath converters call
 * back into this class through getNamespaceFile and getNamespace to find the schema they resolve
 * against.
 */
package com.intellij.spring.ws.jam;

import com.intellij.jam.JamElement;
import com.intellij.jam.JamService;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.annotations.JamPsiConnector;
import com.intellij.jam.annotations.JamPsiValidity;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamChildrenQuery;
import com.intellij.jam.reflect.JamMethodMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElementRef;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.semantic.SemKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a PayloadRoot annotation on spring web service endpoint method;
 * <code>
 *  @PayloadRoot(localPart = "CountryRequest", namespace = "http://spring.io/guides/gs-producing-web-service")
 *  @ResponsePayload
 *  public CountryResponse getCountry(@RequestPayload CountryRequest request) {
 *          ...
 *        }
 * </code>
 *
 * @see com.intellij.spring.ws.jam.SpringWebServiceXPathParam
 */
public abstract class SpringWebServicePayloadRoot implements JamElement {

  public static JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.ws.server.endpoint.annotation.PayloadRoot");

  public static final SemKey<SpringWebServicePayloadRoot> PAYLOAD_ROOT_JAM_KEY =
    JamService.JAM_ELEMENT_KEY.subKey("SpringWebServicePayloadRoot");

  public static final JamMethodMeta<SpringWebServicePayloadRoot> METHOD_META =
    new JamMethodMeta<SpringWebServicePayloadRoot>(null, SpringWebServicePayloadRoot.class, PAYLOAD_ROOT_JAM_KEY).addAnnotation(
      ANNOTATION_META);

  /**
   * The converter resolves localPart within the schema chosen by the namespace attribute, so
   * localPart only resolves once namespace does.
   */
  public static final JamStringAttributeMeta.Single<String> LOCAL_PART_META =
    JamAttributeMeta.singleString("localPart", new LocalPartReferenceConverter());

  /**
   * Typed as PsiFile because the converted value of this attribute is the schema file, while
   * getNamespace still exposes the raw text.
   */
  public static final JamStringAttributeMeta.Single<PsiFile> NAMESPACE_META =
    JamAttributeMeta.singleString("namespace", new NamespaceReferenceConverter());

  /**
   * Collects the method's parameters that carry the XPath parameter annotation and wraps each one
   * as a SpringWebServiceXPathParam.
   */
  private static final JamChildrenQuery<SpringWebServiceXPathParam> XPATH_PARAMETERS_QUERY =
    JamChildrenQuery.annotatedParameters(SpringWebServiceXPathParam.XPATH_PARAMETER_META, SpringWebServiceXPathParam.class);

  static {
    // Must stay below the meta fields, because static fields are assigned in textual order before
    // this block runs.
    ANNOTATION_META.addAttribute(LOCAL_PART_META).addAttribute(NAMESPACE_META);
    METHOD_META.addChildrenQuery(XPATH_PARAMETERS_QUERY);
  }


  @JamPsiConnector
  @NotNull
  public abstract PsiMethod getPsiElement();

  @JamPsiValidity
  public abstract boolean isPsiValid();

  @Nullable
  public PsiAnnotation getAnnotation() {
    return ANNOTATION_META.getAnnotation(getPsiElement());
  }

  @Nullable
  public String getLocalPart() {
    return getLocalPartStringAttributeElement().getStringValue();
  }

  @NotNull
  public String getNamespace() {
    // Missing or blank text is normalized to "", so namespace = "  " yields "", and callers such
    // as the schema lookup in LocalPartReferenceConverter never receive null.
    final String namespace = getNamespaceStringAttributeElement().getStringValue();

    final String s = StringUtil.isEmptyOrSpaces(namespace) ? "" : namespace;

    assert s != null;
    return s;
  }

  @Nullable
  public PsiFile getNamespaceFile() {
    // Returns the converted value, which is the file produced by
    // NamespaceReferenceConverter.fromString, or null when no schema is registered for the
    // namespace.
    return getNamespaceStringAttributeElement().getValue();
  }

  @NotNull
  private JamStringAttributeElement<String> getLocalPartStringAttributeElement() {
    final JamStringAttributeElement<String>
      attribute = ANNOTATION_META.getAttribute(getPsiElement(), LOCAL_PART_META);

    assert attribute != null;
    return attribute;
  }

  @NotNull
  private JamStringAttributeElement<PsiFile> getNamespaceStringAttributeElement() {
    final JamStringAttributeElement<PsiFile>
      attribute = ANNOTATION_META.getAttribute(getPsiElement(), NAMESPACE_META);

    assert attribute != null;
    return attribute;
  }

  /**
   * Uses the query also registered on METHOD_META, run against this method.
   */
  public List<SpringWebServiceXPathParam> getXPaths() {
    return XPATH_PARAMETERS_QUERY.findChildren(PsiElementRef.real(getPsiElement()));
  }

}
