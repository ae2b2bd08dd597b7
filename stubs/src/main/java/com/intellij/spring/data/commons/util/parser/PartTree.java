// Stand-in for the host: the Spring Data plug-in's parser of a repository query method name (only its subject here).
package com.intellij.spring.data.commons.util.parser;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartTree {
  private final Subject mySubject;

  public PartTree(@NotNull String source, @Nullable PsiClass domainClass) {
    int by = source.indexOf("By");
    mySubject = new Subject(by < 0 ? source : source.substring(0, by));
  }

  public @NotNull Subject getSubject() {
    return mySubject;
  }

  /** The part of the name before "By": find..., count..., exists..., delete.../remove.... */
  public static class Subject {
    private final String mySubject;

    Subject(@NotNull String subject) {
      mySubject = subject;
    }

    public boolean isExistsProjection() {
      return mySubject.startsWith("exists");
    }

    public boolean isCountProjection() {
      return mySubject.startsWith("count");
    }

    public boolean isDelete() {
      return mySubject.startsWith("delete") || mySubject.startsWith("remove");
    }
  }
}
