/*
 * Models a method carrying Spring Integration's ServiceActivator annotation for the JAM layer,
 * exposing its inputChannel and outputChannel attributes as message-channel bean references. The
 * static initializer registers both attributes on the annotation meta once, before any instance is
 * queried. getChannelAttributes reads them back from the wrapped method's annotation.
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

public abstract class SpringIntegrationJamServiceActivator extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.ServiceActivator");

  public static final JamMethodMeta<SpringIntegrationJamServiceActivator> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamServiceActivator.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;
  static {
    // The returned set is kept so getChannelAttributes can iterate exactly these two metas.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "outputChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // getAttribute is called per meta on the current method. Null results are removed, so the list
    // may be empty, and its order follows the set.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
