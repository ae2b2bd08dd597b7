// Stand-in for the host: helpers of the annotation model engine.
package com.intellij.jam.model.util;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.Nullable;

public final class JamCommonUtil {
  private JamCommonUtil() {
  }

  public static boolean isPlainXmlFile(@Nullable PsiFile file) {
    return file instanceof XmlFile;
  }

  /** The constant value of an annotation attribute, if it is of the given class. */
  public static <T> @Nullable T getObjectValue(@Nullable com.intellij.psi.PsiAnnotationMemberValue value, @org.jetbrains.annotations.NotNull Class<T> type) {
    Object constant = value instanceof com.intellij.psi.PsiLiteral ? ((com.intellij.psi.PsiLiteral)value).getValue() : null;
    return type.isInstance(constant) ? type.cast(constant) : null;
  }
}
