/*
 * Finds Spring Web Flow registry configuration for a module by searching its Spring models for
 * beans of a flow registry library class. Registries defined in XML come back as DOM elements,
 * filtered to the requested schema element type. Registries defined in code come back as JAM bean
 * pointers. XmlFlowRegistrar beans contribute their "flowLocations" properties. Each lookup first
 * resolves the library class in the module and returns an empty list if it is absent, so a module
 * without the Web Flow library yields nothing.
 */
package com.intellij.spring.webflow.util;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.contexts.model.XmlSpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import com.intellij.spring.model.jam.JamSpringBeanPointer;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.utils.SpringPropertyUtils;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.spring.model.xml.DomSpringBeanPointer;
import com.intellij.spring.model.xml.beans.SpringProperty;
import com.intellij.spring.model.xml.beans.SpringPropertyDefinition;
import com.intellij.spring.webflow.config.model.xml.version1_0.Registry;
import com.intellij.spring.webflow.config.model.xml.version2_0.FlowRegistry;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.DomElement;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WebflowConfigUtil {
  private WebflowConfigUtil() {
  }

  @NotNull
  public static List<FlowRegistry> getFlowRegistries(@NotNull Module module) {
    final List<FlowRegistry> list = doGetFlowRegistries(module, FlowRegistry.class, "org.springframework.webflow.definition.registry.FlowDefinitionRegistry");
    return list;
  }

  @NotNull
  public static List<Registry> getFlowRegistries10(@NotNull Module module) {
    // Uses the same registry interface name as getFlowRegistries, so only the DOM element type
    // passed in separates 1.0 Registry elements from 2.0 FlowRegistry ones.
    final List<Registry> list = doGetFlowRegistries(module, Registry.class, "org.springframework.webflow.definition.registry.FlowDefinitionRegistry");
    return list;
  }

  @NotNull
  public static List<SpringProperty> getAdditionalConfigProperties(@NotNull Module module) {
    final PsiClass flowRegistrar = SpringCommonUtils.findLibraryClass(module, "org.springframework.webflow.engine.builder.xml.XmlFlowRegistrar");
    if (flowRegistrar == null) {
      final List<SpringProperty> list = Collections.<SpringProperty>emptyList();
      return list;
    }

    // Unlike the registry searches below, this search also matches on effective bean types, not
    // only the declared class.
    SpringModelSearchParameters.BeanClass searchParameters = SpringModelSearchParameters.byClass(flowRegistrar).effectiveBeanTypes();
    List<SpringProperty> configProperties = new SmartList<SpringProperty>();
    Set<SpringModel> models = SpringManager.getInstance(module.getProject()).getAllModels(module);
    // Each model is searched separately, so the same bean found through several models can add its
    // property more than once.
    for (SpringModel model : models) {
      final List<SpringBeanPointer> flowRegistrarBeans = SpringModelSearchers.findBeans(model, searchParameters);
      for (SpringBeanPointer beanPointer : flowRegistrarBeans) {
        final CommonSpringBean bean = beanPointer.getSpringBean();
        final SpringPropertyDefinition locations = SpringPropertyUtils.findPropertyByName(bean, "flowLocations");
        // A missing property (null) fails this check, as does any definition that is not a
        // SpringProperty, so both are skipped.
        if (locations instanceof SpringProperty) {
          configProperties.add((SpringProperty)locations);
        }
      }
    }
    return configProperties;
  }

  @NotNull
  public static List<JamSpringBeanPointer> getCodeFlowRegistries(@NotNull Module module) {
    PsiClass flowRegistryClass = SpringCommonUtils.findLibraryClass(module, "org.springframework.webflow.definition.registry.FlowDefinitionRegistry");
    if (flowRegistryClass == null) {
      final List<JamSpringBeanPointer> list = Collections.<JamSpringBeanPointer>emptyList();
      return list;
    }
    // Searches one combined model for the module, rather than looping over all models as the XML
    // lookups do.
    SpringModel model = SpringManager.getInstance(module.getProject()).getCombinedModel(module);
    List<SpringBeanPointer> flowRegistryBeans = SpringModelSearchers.findBeans(model,
                                                                               SpringModelSearchParameters.byClass(flowRegistryClass));
    // Keeps only JamSpringBeanPointer instances, so beans found through other pointer kinds, such
    // as DOM pointers, are dropped.
    final List<JamSpringBeanPointer> list = ContainerUtil.findAll(flowRegistryBeans, JamSpringBeanPointer.class);
    return list;
  }


  /**
   * Resolves the named registry class in the module, then walks every XML Spring model and
   * collects each DOM bean of that class that is also an instance of domElementType. The result is
   * empty if the class is not found.
   */
  @NotNull
  private static <T extends DomElement> List<T> doGetFlowRegistries(@NotNull Module module,
                                                                           Class<T> domElementType,
                                                                           String flowRegistryClassName) {
    PsiClass flowRegistryClass = SpringCommonUtils.findLibraryClass(module, flowRegistryClassName);
    if (flowRegistryClass == null) {
      final List<T> list = Collections.<T>emptyList();
      return list;
    }

    SpringModelSearchParameters.BeanClass searchParams = SpringModelSearchParameters.byClass(flowRegistryClass);
    List<T> flowRegistries = new SmartList<T>();
    for (SpringModel model : SpringManager.getInstance(module.getProject()).getAllModels(module)) {
      // Only XML models are searched, since the DOM element types asked for can only come from XML
      // bean definitions.
      if (model instanceof XmlSpringModel) {
        for (SpringBeanPointer registry : SpringModelSearchers.findBeans(model, searchParams)) {
          if (registry instanceof DomSpringBeanPointer) {
            final DomSpringBean bean = (DomSpringBean)((DomSpringBeanPointer)registry).getSpringBean();
            // This isInstance test is what makes the unchecked cast to T below hold.
            if (domElementType.isInstance(bean)) {
              //noinspection unchecked
              flowRegistries.add((T)bean);
            }
          }
        }
      }
    }
    return flowRegistries;
  }
}
