// Stand-in for the host: the Spring Data plug-in's base of inspections of repository methods.
package com.intellij.spring.data.commons.inspections;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpringDataRepositoriesInspection extends AbstractBaseJavaLocalInspectionTool {
  protected abstract void checkRepositoryMethod(@NotNull ProblemsHolder holder, @NotNull PsiClass repositoryClass,
                                                @NotNull PsiMethod psiMethod, @NotNull Module module,
                                                @NotNull Pair<PsiClass, ? extends PsiType> typePair);

  /** The type argument of the return type when it is one of the given wrapper classes (not worked out here). */
  protected static @Nullable PsiType getSubstitutedTypeParameters(@Nullable PsiType returnType, String @NotNull ... wrapperClasses) {
    return null;
  }
}
