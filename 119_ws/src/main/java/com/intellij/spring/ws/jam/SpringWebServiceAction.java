/*
 * Models the addressing Action annotation on a method as a JAM element whose value and output
 * attributes are read as strings. When the class loads, the static block attaches both attribute
 * metas to the shared annotation meta. METHOD_META ties elements of this class to that annotation
 * and stores them under ACTION_JAM_KEY. Each getter reads its attribute from the annotation on the
 * method returned by getPsiElement.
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
 * Represents an Action annotation on spring web service payload root method.
 * <p/>
 * {@code
 * <code>
 *   @PayloadRoot(localPart = "{http://tempuri.org}CountryRequest", namespace = "")
 *    @Action("http://samples.springframework.org/ws/CountryService/CountryRequest")
 *    public CountryResponse handleCountryRequest(CountryRequest countryRequest) {
 *          ...
 *    }
 * </code>
 * }
 */
public abstract class SpringWebServiceAction implements JamElement {

  /**
   * METHOD_META and both private attribute accessors use this one instance, so the attributes must
   * be added to it, which the static block does.
   */
  public static JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.ws.soap.addressing.server.annotation.Action");

  public static final SemKey<SpringWebServiceAction> ACTION_JAM_KEY =
    JamService.JAM_ELEMENT_KEY.subKey("SpringWebServiceAction");

  /**
   * Binds SpringWebServiceAction to methods carrying the Action annotation and registers the
   * resulting elements under ACTION_JAM_KEY.
   */
  public static final JamMethodMeta<SpringWebServiceAction> METHOD_META =
    new JamMethodMeta<SpringWebServiceAction>(null, SpringWebServiceAction.class, ACTION_JAM_KEY).addAnnotation(
      ANNOTATION_META);

  /**
   * The annotation's value attribute holds the input action, while output is a separate named
   * attribute, and each has its own converter.
   */
  public static final JamStringAttributeMeta.Single<String> INPUT_ATTR_META =
    JamAttributeMeta.singleString("value", new ActionInputReferenceConverter());

  public static final JamStringAttributeMeta.Single<String> OUTPUT_ATTR_META =
    JamAttributeMeta.singleString("output", new ActionOutputReferenceConverter());

  static {
    // Static initializers run in textual order, so this block must stay below the attribute
    // fields, or it would add null metas.
    ANNOTATION_META.addAttribute(INPUT_ATTR_META).addAttribute(OUTPUT_ATTR_META);
  }

  /**
   * JAM implements this connector, and every getter below reads the annotation from the method it
   * returns.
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

  @Nullable
  public String getInput() {
    // Returns the attribute's raw string value and does not go through the converter's resolution.
    return getInputStringAttributeElement().getStringValue();
  }

  @Nullable
  public String getOutput() {
    return getOutputStringAttributeElement().getStringValue();
  }

  @NotNull
  private JamStringAttributeElement<String> getInputStringAttributeElement() {
    // The assertion backs the NotNull contract, which getInput relies on when it reads the string
    // value without a null check.
    final JamStringAttributeElement<String>
      attribute = ANNOTATION_META.getAttribute(getPsiElement(), INPUT_ATTR_META);

    assert attribute != null;
    return attribute;
  }

  @NotNull
  private JamStringAttributeElement<String> getOutputStringAttributeElement() {
    // Same pattern as the input accessor, relied on by getOutput.
    final JamStringAttributeElement<String>
      attribute = ANNOTATION_META.getAttribute(getPsiElement(), OUTPUT_ATTR_META);

    assert attribute != null;
    return attribute;
  }
}
