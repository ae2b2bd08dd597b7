// Stand-in for the host: the search of references to a Java method.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public class MethodReferencesSearch {
  public static final ExtensionPointName<Object> EP_NAME = ExtensionPointName.create("com.intellij.methodReferencesSearch");

  public static class SearchParameters {
    private final PsiMethod myMethod;
    private final SearchScope myScope;
    private final SearchRequestCollector myOptimizer;

    public SearchParameters(@NotNull PsiMethod method, @NotNull SearchScope scope, @NotNull SearchRequestCollector optimizer) {
      myMethod = method;
      myScope = scope;
      myOptimizer = optimizer;
    }

    public @NotNull PsiMethod getMethod() {
      return myMethod;
    }

    /**
     * Gives the scope as passed; IntelliJ narrows it by the method's use scope.
     */
    public @NotNull SearchScope getEffectiveSearchScope() {
      return myScope;
    }

    public @NotNull SearchRequestCollector getOptimizer() {
      return myOptimizer;
    }
  }
}
