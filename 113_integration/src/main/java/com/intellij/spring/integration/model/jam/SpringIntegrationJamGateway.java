/*
 * Models a method carrying Spring Integration's Gateway annotation for the JAM layer. Its
 * requestChannel and replyChannel attributes, rather than input and output channels, are exposed
 * as message-channel bean references. These are registered on the annotation meta once in the
 * static initializer and read back per method in getChannelAttributes.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamMethodMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

public abstract class SpringIntegrationJamGateway extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Gateway");

  public static final JamMethodMeta<SpringIntegrationJamGateway> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamGateway.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;

  static {
    // The attribute names must match the annotation's own attribute names exactly, or lookups on
    // annotated methods find nothing to return.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "requestChannel", "replyChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // Results for absent attributes are dropped by mapNotNull, so the list holds zero to two
    // entries in set order.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
