/*
 * Models a method carrying Spring Integration's Transformer annotation for the JAM layer, exposing
 * its inputChannel and outputChannel attributes as message-channel bean references. The attributes
 * are registered on the annotation meta once, in the static initializer. getChannelAttributes
 * reads them back from the method's annotation when it is called.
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

public abstract class SpringIntegrationJamTransformer extends SpringIntegrationJamMethodEndpoint {
  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Transformer");

  public static final JamMethodMeta<SpringIntegrationJamTransformer> METHOD_META =
    new JamMethodMeta<>(SpringIntegrationJamTransformer.class).addAnnotation(ANNOTATION_META);

  private static final Set<JamStringAttributeMeta.Single<SpringBeanPointer>> myChannelAttributes;
  static {
    // Registration runs during class initialization, before METHOD_META can be used to build an
    // instance that reads these attributes.
    myChannelAttributes = registerChannelAttributes(ANNOTATION_META, "inputChannel", "outputChannel");
  }

  @Override
  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // mapNotNull keeps only attributes for which getAttribute returns a non-null element; the
    // order follows the set rather than the names above.
    return ContainerUtil.mapNotNull(myChannelAttributes, (attributeMeta) -> {
      return ANNOTATION_META.getAttribute(getPsiElement(), attributeMeta);
    });
  }
}
