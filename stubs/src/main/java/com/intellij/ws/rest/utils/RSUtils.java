// Stand-in for the host: the REST plug-in's helpers.
package com.intellij.ws.rest.utils;

import com.intellij.psi.PsiAnnotation;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public final class RSUtils {
  private RSUtils() {
  }

  /** The template parameter names of a @Path annotation; none without a Java model. */
  public static @NotNull Set<String> findPathParamNames(@NotNull PsiAnnotation pathAnnotation) {
    return Collections.emptySet();
  }
}
