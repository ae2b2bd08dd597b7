/*
 * Tells the IDE's semantic registry which PSI elements become Spring Integration JAM elements.
 * Each annotated method kind is registered through its METHOD_META with a pattern matching methods
 * that carry the corresponding annotation. Header-annotated parameters map to the header element,
 * and classes are matched for messaging gateways and integration component scans. The SemService
 * passed to the constructor is kept only for the meta-component registration step.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.psi.PsiModifier;
import com.intellij.semantic.SemContributor;
import com.intellij.semantic.SemRegistrar;
import com.intellij.semantic.SemService;

import static com.intellij.patterns.PsiJavaPatterns.psiClass;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;
import static com.intellij.patterns.PsiJavaPatterns.psiParameter;
import static com.intellij.spring.model.jam.SpringSemContributorUtil.createFunction;
import static com.intellij.spring.model.jam.SpringSemContributorUtil.createStereotypeConsumer;
import static com.intellij.spring.model.jam.SpringSemContributorUtil.registerMetaComponents;

public class SpringIntegrationSemContributor extends SemContributor {
  /**
   * Held from construction because registerMetaComponents needs the service as well as the
   * registrar.
   */
  private final SemService mySemService;

  public SpringIntegrationSemContributor(final SemService semService) {
    mySemService = semService;
  }

  @Override
  public void registerSemProviders(SemRegistrar registrar) {
    // Each pattern repeats the annotation name that the element class passes to its own
    // ANNOTATION_META. Keep the two strings in step, or methods would be registered under an
    // annotation whose channel attributes the element does not look up.
    SpringIntegrationJamAggregator.METHOD_META.register(registrar,
                                                        psiMethod().withAnnotation("org.springframework.integration.annotation.Aggregator"));
    SpringIntegrationJamFilter.METHOD_META.register(registrar,
                                                    psiMethod().withAnnotation("org.springframework.integration.annotation.Filter"));
    SpringIntegrationJamGateway.METHOD_META.register(registrar,
                                                     psiMethod().withAnnotation("org.springframework.integration.annotation.Gateway"));
    SpringIntegrationJamPublisher.METHOD_META.register(registrar,
                                                       psiMethod().withAnnotation("org.springframework.integration.annotation.Publisher"));
    SpringIntegrationJamRouter.METHOD_META.register(registrar,
                                                    psiMethod().withAnnotation("org.springframework.integration.annotation.Router"));
    SpringIntegrationJamServiceActivator.METHOD_META.register(registrar,
                                                              psiMethod().withAnnotation(
                                                                "org.springframework.integration.annotation.ServiceActivator"));
    SpringIntegrationJamSplitter.METHOD_META.register(registrar,
                                                      psiMethod().withAnnotation("org.springframework.integration.annotation.Splitter"));
    SpringIntegrationJamTransformer.METHOD_META.register(registrar,
                                                         psiMethod()
                                                           .withAnnotation("org.springframework.integration.annotation.Transformer"));
    // Correlation and release strategy methods are registered the same way, each matched on its
    // own annotation.
    SpringIntegrationJamCorrelationStrategy.METHOD_META.register(registrar,
                                                                 psiMethod()
                                                                   .withAnnotation(
                                                                     "org.springframework.integration.annotation.CorrelationStrategy"));
    SpringIntegrationJamReleaseStrategy.METHOD_META.register(registrar,
                                                             psiMethod()
                                                               .withAnnotation(
                                                                 "org.springframework.integration.annotation.ReleaseStrategy"));
    // A parameter pattern is used here rather than a method pattern, matching the parameter meta
    // that SpringIntegrationJamHeader declares.
    SpringIntegrationJamHeader.META.register(registrar,
                                             psiParameter().withAnnotation("org.springframework.integration.annotation.Header"));

    // This class pattern checks no annotation, only that the class is not private and not an
    // annotation type. MessagingGateway's annotation list and producer are passed to
    // createFunction together with a stereotype consumer. The held SemService and the gateway's
    // meta and JAM keys go to registerMetaComponents.
    registerMetaComponents(mySemService, registrar,psiClass().nonAnnotationType().withoutModifiers(PsiModifier.PRIVATE), MessagingGateway.META_KEY, MessagingGateway.JAM_KEY,
                           createFunction(MessagingGateway.JAM_KEY, MessagingGateway.class,
                                          MessagingGateway.getMessagingGatewayAnnotations(), MessagingGateway.getMessagingGatewayProducer(),
                                          createStereotypeConsumer()));

    // nonAnnotationType excludes annotation declarations, so only ordinary classes carrying
    // IntegrationComponentScan match this registration.
    IntegrationComponentScan.META.register(registrar,psiClass().nonAnnotationType().withAnnotation("org.springframework.integration.annotation.IntegrationComponentScan"));
  }
}
