/*
 * Models a method carrying Spring Integration's Splitter annotation for the JAM layer, exposing
 * inputChannel and outputChannel as message-channel bean references. Both attributes are
 * registered on the annotation meta by the static initializer at class load. getChannelAttributes
 * reads them back from the wrapped method's annotation.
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

public abstract class SpringIntegrationJamSplitter extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Splitter");

  public static final JamMethodMeta<SpringIntegrationJamSplitter> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamSplitter.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;
  static {
    // The same two channel names are used by Filter, ServiceActivator and Transformer, but each
    // class registers them on its own annotation meta.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "outputChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // Absent attributes produce null and are filtered out, so an annotation naming only
    // inputChannel yields a one-element list.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
