// Stand-in for the host: Sass extensions (gems, libraries) that add functions, registered at the extension point below.
package org.jetbrains.plugins.sass.extensions;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SassExtension {
  public static final ExtensionPointName<SassExtension> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.sass.extension");

  /** The function of this name that any registered gem extension adds. */
  public static @NotNull Collection<SassExtensionFunctionInfo> findExtensionFunctionInfos(@NotNull String functionName,
                                                                                         @NotNull PsiElement context,
                                                                                         @Nullable Module module) {
    List<SassExtensionFunctionInfo> result = new ArrayList<>();
    for (SassExtension extension : EP_NAME.getExtensionList()) {
      if (extension instanceof GemSassExtension) {
        SassExtensionFunctionInfo function = ((GemSassExtension)extension).findCustomFunctionByName(functionName);
        if (function != null) result.add(function);
      }
    }
    return result;
  }
}
