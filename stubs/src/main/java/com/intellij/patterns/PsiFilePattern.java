// Stand-in for the host: a pattern of PSI files.
package com.intellij.patterns;

import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public class PsiFilePattern<T extends PsiFile, Self extends PsiFilePattern<T, Self>> extends PsiElementPattern<T, Self> {
  protected PsiFilePattern(@NotNull Class<T> aClass) {
    super(aClass);
  }

  /** The file has the given name. */
  @Override
  public Self withName(@NotNull String name) {
    return with(new PatternCondition<T>("withName") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return name.equals(t.getName());
      }
    });
  }

  public static class Capture<T extends PsiFile> extends PsiFilePattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }
}
