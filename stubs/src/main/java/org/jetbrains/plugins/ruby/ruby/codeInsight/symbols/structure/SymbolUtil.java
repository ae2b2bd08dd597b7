// Stand-in for the host: the Ruby plug-in's symbol lookups (none here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.Type;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;

import java.util.Set;

/**
 * Lookups by container, name or scope always return null here; the class and module type sets each
 * hold one kind.
 */
public final class SymbolUtil {
  public static @Nullable Symbol getSymbolByContainer(@Nullable RContainer container) {
    return null;
  }

  public static @Nullable Symbol findConstantByFQN(@org.jetbrains.annotations.NotNull Project project,
                                                   @org.jetbrains.annotations.NotNull Set<Type> types,
                                                   @org.jetbrains.annotations.NotNull FQN fqn,
                                                   @Nullable PsiElement invocationPoint) {
    return null;
  }

  public static @org.jetbrains.annotations.NotNull Set<Type> getClassTypes() {
    return Set.of(Type.CLASS);
  }

  public static @org.jetbrains.annotations.NotNull Set<Type> getModuleTypes() {
    return Set.of(Type.MODULE);
  }

  /** The symbol of the class, module or method the element is in; none here. */
  public static @Nullable Symbol getScopeContextWithCaching(@org.jetbrains.annotations.NotNull PsiElement element) {
    return null;
  }
}
