// Stand-in for the host: web module helpers.
package com.intellij.javaee.web;

import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class WebUtil {
  private WebUtil() {
  }

  public static @Nullable WebFacet getWebFacet(@Nullable PsiElement element) {
    // Always null here; the host finds the element's facet.
    return null;
  }

  private static final WebUtil ourInstance = new WebUtil();

  public static WebUtil getWebUtil() {
    return ourInstance;
  }

  public @Nullable com.intellij.psi.jsp.WebDirectoryElement findWebDirectoryElement(String path, WebFacet facet) {
    return null;
  }
}
