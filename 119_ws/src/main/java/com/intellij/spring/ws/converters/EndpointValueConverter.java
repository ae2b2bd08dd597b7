/*
 * Resolves bean references in Spring Web Services endpoint mapping properties, and serves as both
 * the converter and the applicability condition for generic DOM values. The condition admits only
 * Prop values that SpringWebServicesUtil.isEndpointMappingProperty accepts. For those values, the
 * required bean type is narrowed to PayloadEndpoint when that class can be found in the project.
 * Otherwise the superclass's required classes are used.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.spring.model.converters.SpringBeanResolveConverter;
import com.intellij.spring.model.xml.beans.Prop;
import com.intellij.spring.ws.util.SpringWebServicesUtil;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.converters.values.GenericDomValueConvertersRegistry;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EndpointValueConverter extends SpringBeanResolveConverter implements GenericDomValueConvertersRegistry.Provider, Condition<Pair<PsiType, GenericDomValue>> {
  @NotNull
  public List<PsiClassType> getRequiredClasses(ConvertContext context) {
    Module module = context.getModule();
    if (module != null) {
      JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(module.getProject());
      // Searches the whole project scope, libraries included, so the class is found when the
      // Spring WS jar is a dependency. A missing class or a missing module falls through to the
      // inherited behaviour below.
      PsiClass payloadEndpointClass = javaPsiFacade.findClass("org.springframework.ws.server.endpoint.PayloadEndpoint", GlobalSearchScope.allScope(module.getProject()));
      if (payloadEndpointClass != null) {
        final List<PsiClassType> list = Collections.singletonList(javaPsiFacade.getElementFactory().createType(payloadEndpointClass));
        return list;
      }
    }
    final List<PsiClassType> requiredClasses = super.getRequiredClasses(context);
    return requiredClasses;
  }

  public Converter getConverter() {
    return this;
  }

  public Condition<Pair<PsiType, GenericDomValue>> getCondition() {
    return this;
  }

  public boolean value(final Pair<PsiType, GenericDomValue> pair) {
    final GenericDomValue value = pair.getSecond();
    if (value instanceof Prop) {
      return SpringWebServicesUtil.isEndpointMappingProperty(value);
    }
    // Any value that is not a Prop, such as a plain property value, is rejected.
    return false;
  }
}
