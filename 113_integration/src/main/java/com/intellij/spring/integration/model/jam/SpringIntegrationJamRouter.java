/*
 * Models a method carrying Spring Integration's Router annotation for the JAM layer, exposing
 * inputChannel and defaultOutputChannel as message-channel bean references. Other output channels
 * are chosen by the routing method itself and are not modelled here. Attributes are registered in
 * the static initializer and read per method in getChannelAttributes.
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

public abstract class SpringIntegrationJamRouter extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Router");

  public static final JamMethodMeta<SpringIntegrationJamRouter> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamRouter.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;

  static {
    // defaultOutputChannel replaces the outputChannel name used by the other endpoint kinds; the
    // string must match the annotation's attribute name.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "defaultOutputChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // Missing attributes are dropped by mapNotNull, leaving zero to two entries in set iteration
    // order.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
