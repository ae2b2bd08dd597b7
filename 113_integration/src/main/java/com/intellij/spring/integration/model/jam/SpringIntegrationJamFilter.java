/*
 * Models a method carrying Spring Integration's Filter annotation for the JAM layer, exposing its
 * inputChannel and outputChannel attributes as references to message-channel beans. The static
 * initializer registers both attributes on the annotation meta at class load. getChannelAttributes
 * then reads them back from the method's annotation.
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

public abstract class SpringIntegrationJamFilter extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Filter");

  public static final JamMethodMeta<SpringIntegrationJamFilter> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamFilter.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;

  static {
    // Only two channel attributes are declared here, so getChannelAttributes returns at most two
    // elements.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "outputChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // Null lookups are filtered out by mapNotNull, and element order follows the set, not the
    // argument order above.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
