/*
 * Tells Spring resource completion which file type a resource value should point to, keyed by the
 * bean class and the property or constructor argument the value belongs to. The constructor fills
 * a map from value conditions to file-extension conditions. getResourceFilter returns the file
 * filter of the first condition that matches the value, or null when none does.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.spring.model.values.converters.SpringValueConditionFactory;
import com.intellij.spring.model.values.converters.resources.ResourceTypeCondition;
import com.intellij.spring.model.values.converters.resources.SpringResourceTypeProvider;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.xml.GenericDomValue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringWebServicesResourceTypeProvider implements SpringResourceTypeProvider {
  /**
   * Filled only in the constructor. The iteration order of this hash map is unspecified, so if two
   * conditions matched the same value, the filter returned could be either one.
   */
  private Map<Condition<GenericDomValue>, Condition<PsiFileSystemItem>> myFilterMap = new HashMap<Condition<GenericDomValue>, Condition<PsiFileSystemItem>>();

  public SpringWebServicesResourceTypeProvider() {
    addResourceFilter("org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition", "wsdl", "wsdl");
    addResourceFilter("org.springframework.xml.xsd.SimpleXsdSchema", "xsd", "xsd");
    addResourceFilter("org.springframework.ws.soap.server.endpoint.interceptor.PayloadValidatingInterceptor", "schema", "xsd");
    // PayloadTransformingInterceptor appears twice with different property names, so each property
    // gets its own key and both request and response XSLT values are filtered.
    addResourceFilter("org.springframework.ws.server.endpoint.interceptor.PayloadTransformingInterceptor", "requestXslt", "xslt");
    addResourceFilter("org.springframework.ws.server.endpoint.interceptor.PayloadTransformingInterceptor", "responseXslt", "xslt");
    addResourceFilter("org.springframework.ws.soap.security.xwss.XwsSecurityInterceptor", "policyConfiguration", "xml");

    // These conditions cover beans configured through a constructor argument rather than a
    // property; CommonsXsdSchema is registered only this way.
    addConstructorArgResourceFilter("org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition", "wsdl");
    addConstructorArgResourceFilter("org.springframework.xml.xsd.SimpleXsdSchema", "xsd");
    addConstructorArgResourceFilter("org.springframework.xml.xsd.commons.CommonsXsdSchema", "xsd");

  }

  private void addConstructorArgResourceFilter(String beanClass, String fileExtension) {
    myFilterMap.put(SpringValueConditionFactory.createBeanClassConstructorArgCondition(beanClass),
                    new ResourceTypeCondition(fileExtension));
  }

  private void addResourceFilter(@NotNull String beanProperty, @NotNull String propertyName, @NotNull String fileExtension) {
    myFilterMap.put(SpringValueConditionFactory.createBeanPropertyCondition(beanProperty, propertyName),
                    new ResourceTypeCondition(fileExtension));
  }

  @Nullable
  public Condition<PsiFileSystemItem> getResourceFilter(@NotNull GenericDomValue genericDomValue) {
    for (Map.Entry<Condition<GenericDomValue>, Condition<PsiFileSystemItem>> entry : myFilterMap.entrySet()) {
      if (entry.getKey().value(genericDomValue)) {
        return entry.getValue();
      }
    }
    return null;
  }
}
