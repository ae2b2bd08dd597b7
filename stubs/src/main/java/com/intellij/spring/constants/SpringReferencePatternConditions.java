// Stand-in for the host: the Spring plug-in's pattern conditions (no project has Spring facets here).
package com.intellij.spring.constants;

import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public final class SpringReferencePatternConditions {
  public static final PatternCondition<PsiElement> PROJECT_HAS_SPRING_FACETS_CONDITION = new PatternCondition<PsiElement>("projectHasSpringFacets") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      return false;
    }
  };
}
