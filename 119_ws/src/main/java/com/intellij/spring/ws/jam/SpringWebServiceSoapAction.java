/*
 * Models the SOAP action annotation on a method as a JAM element with one value attribute. When
 * the class loads, the static block attaches that attribute meta to the shared annotation meta.
 * METHOD_META binds the class to methods carrying the annotation under ACTION_JAM_KEY.
 * getAnnotation and the private attribute accessor both read from the method that JAM connects
 * through getPsiElement.
 */
package com.intellij.spring.ws.jam;

import com.intellij.jam.JamElement;
import com.intellij.jam.JamService;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.annotations.JamPsiConnector;
import com.intellij.jam.annotations.JamPsiValidity;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamMethodMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMethod;
import com.intellij.semantic.SemKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a SoapAction annotation on spring web service soap method;
 *
 * {@code
 * <code>
 * @SoapAction("CountryRequest")
 * @ResponsePayload
 * public CountryResponse getCountry(@RequestPayload CountryRequest request) {
 *  ...
 * }
 * </code>
 * }
 */
public abstract class SpringWebServiceSoapAction implements JamElement {

  public static JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.ws.soap.server.endpoint.annotation.SoapAction");

  /**
   * Its sub key name differs from the one in SpringWebServiceAction, so the two element kinds stay
   * apart even though both fields are named ACTION_JAM_KEY.
   */
  public static final SemKey<SpringWebServiceSoapAction> ACTION_JAM_KEY =
    JamService.JAM_ELEMENT_KEY.subKey("SpringWebServiceSoapAction");

  public static final JamMethodMeta<SpringWebServiceSoapAction> METHOD_META =
    new JamMethodMeta<SpringWebServiceSoapAction>(null, SpringWebServiceSoapAction.class, ACTION_JAM_KEY).addAnnotation(
      ANNOTATION_META);

  /**
   * Uses the same input-action converter that the Action annotation applies to its value
   * attribute.
   */
  public static final JamStringAttributeMeta.Single<String> VALUE_ATTR_META =
    JamAttributeMeta.singleString("value", new ActionInputReferenceConverter());

  static {
    // Placed after the fields, so the meta it adds is already initialized.
    ANNOTATION_META.addAttribute(VALUE_ATTR_META);
  }

  /**
   * JAM implements this connector, and getAnnotation and the value accessor read the annotation
   * from the method it returns.
   */
  @JamPsiConnector
  @NotNull
  public abstract PsiMethod getPsiElement();

  @JamPsiValidity
  public abstract boolean isPsiValid();

  @Nullable
  public PsiAnnotation getAnnotation() {
    return ANNOTATION_META.getAnnotation(getPsiElement());
  }

  @NotNull
  private JamStringAttributeElement<String> getValueStringAttributeElement() {
    final JamStringAttributeElement<String>
      attribute = ANNOTATION_META.getAttribute(getPsiElement(), VALUE_ATTR_META);

    assert attribute != null;
    return attribute;
  }

}
