// Stand-in for the host: the Spring plug-in's resolver of resource paths (resolves none here).
package com.intellij.spring.model.utils.resources;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

public class SpringResourcesUtil {
  private static final SpringResourcesUtil ourInstance = new SpringResourcesUtil();

  public static @NotNull SpringResourcesUtil getInstance() {
    return ourInstance;
  }

  /**
   * No references here, unlike the Spring plug-in, which resolves the builder's path.
   */
  public PsiReference @NotNull [] getReferences(@NotNull SpringResourcesBuilder builder) {
    return PsiReference.EMPTY_ARRAY;
  }

  public @NotNull Collection<PsiFileSystemItem> getResourceItems(PsiReference @NotNull [] references, @NotNull Condition<PsiFileSystemItem> filter) {
    return new ArrayList<>();
  }
}
