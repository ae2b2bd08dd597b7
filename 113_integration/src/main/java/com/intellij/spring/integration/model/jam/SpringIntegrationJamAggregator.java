/*
 * Models a method carrying Spring Integration's Aggregator annotation for the IDE's JAM layer,
 * exposing its inputChannel, outputChannel and discardChannel attributes as references to
 * message-channel beans. The static initializer registers these three attributes on the annotation
 * meta once, at class load. getChannelAttributes then reads each one back from the wrapped
 * method's annotation.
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

public abstract class SpringIntegrationJamAggregator extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Aggregator");

  public static final JamMethodMeta<SpringIntegrationJamAggregator> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamAggregator.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;

  static {
    // The returned set is the only handle this class keeps on the registered metas, and
    // getChannelAttributes iterates it.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "outputChannel", "discardChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // mapNotNull drops every meta whose getAttribute yields null, so the list can hold fewer than
    // three entries. Its order follows the set's iteration order, not the order the names are
    // listed above.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
