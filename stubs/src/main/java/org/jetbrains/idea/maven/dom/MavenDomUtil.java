// Stand-in for the host: Maven DOM helpers; no pom DOM is built here.
package org.jetbrains.idea.maven.dom;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MavenDomUtil {
  private MavenDomUtil() {
  }

  public static @Nullable <T> T getMavenDomModel(@Nullable PsiFile file, @NotNull Class<T> clazz) {
    return null;
  }
}
