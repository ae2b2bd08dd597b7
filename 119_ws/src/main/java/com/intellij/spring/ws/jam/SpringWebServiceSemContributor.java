/*
 * Registers four JAM semantic providers. An endpoint model goes on classes annotated with
 * Endpoint, and payload root, action and SOAP action models go on methods carrying the annotation
 * that each model's ANNOTATION_META names. Once these are registered, METHOD_META.getJamElement
 * can find the model for an annotated method.
 */
package com.intellij.spring.ws.jam;

import com.intellij.semantic.SemContributor;
import com.intellij.semantic.SemRegistrar;

import static com.intellij.patterns.PsiJavaPatterns.psiClass;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;

/**
 * Binds the Spring Web Services endpoint models to the classes and methods that carry their annotations.
 */
public class SpringWebServiceSemContributor extends SemContributor {
  @Override
  public void registerSemProviders(SemRegistrar registrar) {
    SpringWebServiceEndpoint.META.register(registrar, psiClass().withAnnotation("org.springframework.ws.server.endpoint.annotation.Endpoint"));
    SpringWebServicePayloadRoot.METHOD_META.register(registrar, psiMethod().withAnnotation(SpringWebServicePayloadRoot.ANNOTATION_META.getAnnoName()));
    SpringWebServiceAction.METHOD_META.register(registrar, psiMethod().withAnnotation(SpringWebServiceAction.ANNOTATION_META.getAnnoName()));
    SpringWebServiceSoapAction.METHOD_META.register(registrar, psiMethod().withAnnotation(SpringWebServiceSoapAction.ANNOTATION_META.getAnnoName()));
  }
}
