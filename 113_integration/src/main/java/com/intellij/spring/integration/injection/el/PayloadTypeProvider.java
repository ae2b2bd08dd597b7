/*
 * Works out the Java payload type for an EL expression inside a Spring Integration XML element and
 * returns its fully qualified class name. An inbound channel adapter takes the first of its event
 * types. Any other element looks up its enclosing owner's input channel and uses the first type in
 * that channel's datatype attribute. If any step finds nothing, the result is java.lang.Object.
 */
package com.intellij.spring.integration.injection.el;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.CommonClassNames;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.spring.integration.model.xml.core.Channel;
import com.intellij.spring.integration.model.xml.core.InputOutputChannelOwner;
import com.intellij.spring.integration.model.xml.event.InboundChannelAdapter;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericAttributeValue;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PayloadTypeProvider {

  @NotNull
  static String resolvePayloadType(final PsiElement context) {
    // The DOM element comes from the context's parent, so the context is expected to sit inside an
    // XML attribute or tag value.
    DomElement domElement = DomUtil.getDomElement(context.getParent());
    if (domElement == null) {
      return CommonClassNames.JAVA_LANG_OBJECT;
    }
    // Inbound adapters are checked first and never fall through to the channel lookup.
    if (domElement instanceof InboundChannelAdapter) {
      Collection<PsiClass> eventTypes = ((InboundChannelAdapter)domElement).getEventTypes().getValue();
      // With no event types, getFirstItem yields null, which determinePsiClassType turns into
      // java.lang.Object.
      PsiClass eventTypePsiClass = ContainerUtil.getFirstItem(eventTypes);
      return determinePsiClassType(eventTypePsiClass);
    }

    Channel channel = resolveChannel(domElement);
    if (channel != null) {
      GenericAttributeValue<List<PsiType>> datatype = channel.getDatatype();
      // hasXml requires the datatype attribute to be written in the XML; for
      // datatype="java.lang.String,java.lang.Integer" the first entry gives "java.lang.String".
      if (DomUtil.hasXml(datatype)) {
        PsiType type = ContainerUtil.getFirstItem(datatype.getValue());
        PsiClass dataTypePsiClass = PsiTypesUtil.getPsiClass(type);
        return determinePsiClassType(dataTypePsiClass);
      }
    }
    return CommonClassNames.JAVA_LANG_OBJECT;
  }

  @NotNull
  private static String determinePsiClassType(@Nullable PsiClass psiClass) {
    // Falls back to java.lang.Object for a null class and also for a class without a qualified
    // name, such as an anonymous or local class.
    return StringUtil.notNullize(psiClass != null ? psiClass.getQualifiedName() : null, CommonClassNames.JAVA_LANG_OBJECT);
  }

  /**
   * Returns null at the first missing link: no owning element, no input-channel attribute, an
   * unresolved bean, or a bean that is not a Channel.
   */
  @Nullable
  private static Channel resolveChannel(final DomElement domElement) {
    // Looks through the enclosing DOM elements for the nearest one that declares input and output
    // channels.
    InputOutputChannelOwner inputOutputChannelOwner =
      domElement.getParentOfType(InputOutputChannelOwner.class, true);
    if (inputOutputChannelOwner == null) {
      return null;
    }
    GenericAttributeValue<SpringBeanPointer> inputChannel = inputOutputChannelOwner.getInputChannel();
    if (!DomUtil.hasXml(inputChannel)) {
      return null;
    }
    SpringBeanPointer inputChannelPointer = inputChannel.getValue();
    if (inputChannelPointer == null) {
      return null;
    }
    CommonSpringBean channelBean = inputChannelPointer.getSpringBean();
    if (!(channelBean instanceof Channel)) {
      return null;
    }
    return (Channel)channelBean;
  }
}
