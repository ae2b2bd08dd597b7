/*
 * Discovers implicit channel beans in an XML Spring context. It walks every defined
 * InputOutputChannelOwner element under the root beans element. An input-channel attribute whose
 * text names neither a DefaultChannels entry nor a bean already found in the same local model
 * yields an implicit DirectChannel bean named after that text. The bean keeps the owner element
 * and an ImplicitInputChannel, built from the attribute and its XML value, as its definition.
 * Non-XML models, modules without Spring Integration and models without a root give an empty set.
 */
package com.intellij.spring.integration.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.spring.contexts.model.LocalModel;
import com.intellij.spring.contexts.model.LocalXmlModel;
import com.intellij.spring.integration.model.xml.core.InputOutputChannelOwner;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringImplicitBeanWithDefinition;
import com.intellij.spring.model.custom.CustomLocalComponentsDiscoverer;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericAttributeValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationInputChannelBeansProvider extends CustomLocalComponentsDiscoverer {
  @NotNull
  public Collection<CommonSpringBean> getCustomComponents(@NotNull final LocalModel model) {
    // Only an XML model has a DOM root to walk, so any other LocalModel kind contributes nothing.
    if (!(model instanceof LocalXmlModel)) return Collections.emptySet();

    final Module module = model.getModule();
    if (!SpringIntegrationUtil.isSpringIntegrationUsed(module)) return Collections.emptySet();
    final DomFileElement<Beans> fileElement = ((LocalXmlModel)model).getRoot();
    if (fileElement == null) return Collections.emptySet();
    final Beans parentBeansElement = fileElement.getRootElement();
    List<InputOutputChannelOwner> inputOutputChannelOwners = DomUtil.getDefinedChildrenOfType(parentBeansElement, InputOutputChannelOwner.class, true, false);
    // Each owner adds at most one bean, so the owner count bounds the set size.
    final Set<CommonSpringBean> beans = new HashSet<>(inputOutputChannelOwners.size());
    for (InputOutputChannelOwner owner : inputOutputChannelOwners) {
      final GenericAttributeValue<SpringBeanPointer> inputChannel = owner.getInputChannel();
      // Owners without the attribute in XML, or with empty text such as input-channel="", are
      // skipped.
      if (!DomUtil.hasXml(inputChannel)) continue;
      if (StringUtil.isEmpty(inputChannel.getRawText())) continue;
      String inputChannelName = inputChannel.getRawText();
      // The raw text is taken as the bean name exactly as written, so a name matching a default
      // channel or an existing bean in this model creates no second bean.
      if (DefaultChannels.channels.contains(inputChannelName)) continue;
      if (SpringModelSearchers.findBean(((LocalXmlModel)model), inputChannelName) != null) continue;

      // Looked up for each owner. If DirectChannel cannot be found for the module, no owner gets
      // an implicit channel.
      final PsiClass psiClass = SpringCommonUtils.findLibraryClass(module, "org.springframework.integration.channel.DirectChannel");
      if (psiClass == null) continue;

      // The attribute's XML value anchors the definition, so a bean is added only when that value
      // element exists.
      if (inputChannel.getXmlAttributeValue() != null) {
        beans.add(new SpringImplicitBeanWithDefinition(inputChannelName, psiClass, owner,
                                                       new ImplicitInputChannel(inputChannel, inputChannel.getXmlAttributeValue())));
      }

    }
    return beans;
  }
}
