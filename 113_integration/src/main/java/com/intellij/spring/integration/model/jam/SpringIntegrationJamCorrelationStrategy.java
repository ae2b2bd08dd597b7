/*
 * Declares the JAM model for methods annotated with CorrelationStrategy.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamMethodMeta;

/**
 * Model of a method annotated with CorrelationStrategy. It names no channels.
 */
public abstract class SpringIntegrationJamCorrelationStrategy extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.CorrelationStrategy");

  /**
   * Binds this model to methods carrying the annotation above. JAM uses this meta to find such
   * methods and build their model instances.
   */
  public static final JamMethodMeta<SpringIntegrationJamCorrelationStrategy> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamCorrelationStrategy.class).addAnnotation(ANNOTATION_META);
}
