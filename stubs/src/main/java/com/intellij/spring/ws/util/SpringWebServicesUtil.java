// Stand-in for the host: helpers of the Spring Web Services plug-in (the stand-in host has no web facets or models).
package com.intellij.spring.ws.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javaee.model.xml.web.Servlet;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * In this stub every servlet and bean query returns a fixed false, null or empty set, so no
 * servlet is ever found to be a message dispatcher.
 */
public final class SpringWebServicesUtil {
  private SpringWebServicesUtil() {
  }

  public static boolean isMessageDispatcherServlet(@NotNull Servlet servlet) {
    return false;
  }

  public static @NotNull Set<XmlFile> getMessageDispatcherServletContexts(@NotNull Servlet servlet) {
    return Collections.emptySet();
  }

  public static @Nullable String getContextConfigurationParam(@NotNull Servlet servlet) {
    return null;
  }

  /** The context file a dispatcher servlet reads by default: "ws" gives "ws-servlet.xml". */
  public static @NotNull String getApplicationContextFileName(@NotNull String servletName) {
    return servletName + "-servlet.xml";
  }

  public static @NotNull String getApplicationContextRelativePath(@NotNull String servletName) {
    return "WEB-INF/" + getApplicationContextFileName(servletName);
  }

  public static @Nullable Servlet getMessageDispatcherServlet(@NotNull Collection<WebFacet> webFacets) {
    return null;
  }

  public static boolean isSpringWebServiceBeansDefined(@NotNull DomFileElement<Beans> fileElement) {
    return false;
  }

  public static boolean isEndpointMappingProperty(@NotNull GenericDomValue value) {
    return false;
  }

  public static @NotNull LookupElement createLookupElementFor(@NotNull String namespace, @Nullable PsiFile file) {
    LookupElementBuilder builder = LookupElementBuilder.create(namespace);
    return file == null ? builder : builder.withTypeText(file.getName());
  }
}
