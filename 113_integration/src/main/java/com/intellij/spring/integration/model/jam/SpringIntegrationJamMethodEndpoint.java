/*
 * Base for JAM elements that wrap Spring Integration annotated methods. Subclasses call
 * registerChannelAttributes from a static initializer to declare which of their annotation's
 * attributes name message channels. They then override getChannelAttributes to read those
 * attributes from the method. The JAM framework supplies getPsiElement and isPsiValid through the
 * connector and validity annotations.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.jam.JamElement;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.annotations.JamPsiConnector;
import com.intellij.jam.annotations.JamPsiValidity;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.psi.PsiMethod;
import com.intellij.spring.integration.model.jam.converters.MessageChannelReferenceConverter;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.containers.HashSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class SpringIntegrationJamMethodEndpoint implements JamElement {

  protected static Set<JamStringAttributeMeta.Single<SpringBeanPointer>>
  registerChannelAttributes(@NotNull JamAnnotationMeta meta, String... attrNames) {
    // Each name gets a new single-string meta with its own MessageChannelReferenceConverter, so
    // attribute values resolve to channel bean pointers instead of raw strings.
    Set<JamStringAttributeMeta.Single<SpringBeanPointer>> attrSet = new HashSet<>(attrNames.length);
    for (String attrName : attrNames) {
      JamStringAttributeMeta.Single<SpringBeanPointer> channelAttribute =
        JamAttributeMeta.singleString(attrName, new MessageChannelReferenceConverter());
      // The same meta object is added to the annotation meta and kept in the returned set.
      // Subclasses later pass it back to getAttribute.
      meta.addAttribute(channelAttribute);
      attrSet.add(channelAttribute);
    }
    return attrSet;
  }

  public List<JamStringAttributeElement<SpringBeanPointer>> getChannelAttributes() {
    // Default for endpoint kinds that declare no channel attributes; subclasses that register
    // channels override it.
    return Collections.emptyList();
  }

  @JamPsiConnector
  public abstract @NotNull PsiMethod getPsiElement();

  @JamPsiValidity
  public abstract boolean isPsiValid();
}
