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
}
