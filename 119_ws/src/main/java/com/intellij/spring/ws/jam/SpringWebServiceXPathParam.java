package com.intellij.spring.ws.jam;

import com.intellij.jam.JamElement;
import com.intellij.jam.annotations.JamPsiConnector;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.psi.PsiParameter;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an XPathParam annotation on a parameter of a payload root method; its value is an
 * XPath expression over the payload.
 */
public abstract class SpringWebServiceXPathParam implements JamElement {
  public static final JamAnnotationMeta XPATH_PARAMETER_META =
    new JamAnnotationMeta("org.springframework.ws.server.endpoint.annotation.XPathParam");

  public static final JamStringAttributeMeta.Single<String> VALUE_META =
    JamAttributeMeta.singleString("value", new SpringWebServiceXPathReferenceConverter());

  static {
    XPATH_PARAMETER_META.addAttribute(VALUE_META);
  }

  @JamPsiConnector
  @NotNull
  public abstract PsiParameter getPsiElement();
}
