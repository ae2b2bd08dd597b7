// Stand-in for the host: Sass extensions (gems, libraries) that add functions; none are installed here.
package org.jetbrains.plugins.sass.extensions;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public abstract class SassExtension {
  public static @NotNull Collection<SassExtensionFunctionInfo> findExtensionFunctionInfos(@NotNull String functionName,
                                                                                         @NotNull PsiElement context,
                                                                                         @Nullable Module module) {
    return List.of();
  }
}
