/*
 * Models a method carrying Spring Integration's Publisher annotation for the JAM layer, exposing
 * its single channel attribute as a message-channel bean reference. The attribute is registered on
 * the annotation meta in the static initializer at class load. getChannelAttributes then reads it
 * back from the wrapped method's annotation.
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

public abstract class SpringIntegrationJamPublisher extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Publisher");

  public static final JamMethodMeta<SpringIntegrationJamPublisher> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamPublisher.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;

  static {
    // Only one attribute is registered, so getChannelAttributes yields either an empty list or a
    // list with one reference.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "channel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // When the method's annotation has no channel attribute, getAttribute's null is dropped and
    // the list comes back empty.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
