// Stand-in for the host: Spring model helpers.
package com.intellij.spring.model.utils;

import com.intellij.psi.PsiFile;
import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.model.CommonSpringBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringModelUtils {
  private static final SpringModelUtils INSTANCE = new SpringModelUtils();

  public static SpringModelUtils getInstance() {
    return INSTANCE;
  }

  /**
   * Null here; the Spring plug-in finds the bean's model.
   */
  public @Nullable CommonSpringModel getSpringModelByBean(@Nullable CommonSpringBean bean) {
    return null;
  }

  public boolean isUsedConfigurationFile(@NotNull PsiFile file, boolean checkSpringFacet) {
    return false;
  }
}
