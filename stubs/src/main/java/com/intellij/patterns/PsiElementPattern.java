// Stand-in for the host: a pattern of PSI elements with conditions.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> implements ElementPattern<T> {
  private final Class<T> myClass;
  private final List<PatternCondition<? super T>> myConditions = new ArrayList<>();

  protected PsiElementPattern(@NotNull Class<T> aClass) {
    myClass = aClass;
  }

  @SuppressWarnings("unchecked")
  public Self with(@NotNull PatternCondition<? super T> condition) {
    myConditions.add(condition);
    return (Self)this;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    if (!myClass.isInstance(o)) return false;
    for (PatternCondition<? super T> condition : myConditions) {
      if (!condition.accepts(myClass.cast(o), context)) return false;
    }
    return true;
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }

  public Self and(@NotNull ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("and") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return pattern.accepts(t, context);
      }
    });
  }

  /** The element's language is the given one or a dialect of it. */
  public Self withLanguage(@NotNull com.intellij.lang.Language language) {
    return with(new PatternCondition<T>("withLanguage") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t.getLanguage().isKindOf(language);
      }
    });
  }

  /** The element or one of its parents is of the given class. */
  public Self inside(@NotNull Class<? extends PsiElement> aClass) {
    return with(new PatternCondition<T>("inside") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return com.intellij.psi.util.PsiTreeUtil.getParentOfType(t, aClass, false) != null;
      }
    });
  }

  /** The element's file matches the pattern. */
  public Self inFile(@NotNull ElementPattern<? extends com.intellij.psi.PsiFile> filePattern) {
    return with(new PatternCondition<T>("inFile") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return filePattern.accepts(t.getContainingFile(), context);
      }
    });
  }

  /** The element is a named element of the given name. */
  public Self withName(@NotNull String name) {
    return with(new PatternCondition<T>("withName") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t instanceof com.intellij.psi.PsiNamedElement && name.equals(((com.intellij.psi.PsiNamedElement)t).getName());
      }
    });
  }

  /** The parent the given number of levels up matches the pattern. */
  public Self withSuperParent(int level, @NotNull ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("withSuperParent") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        PsiElement parent = t;
        for (int i = 0; i < level && parent != null; i++) parent = parent.getParent();
        return parent != null && pattern.accepts(parent, context);
      }
    });
  }

  /** The element or one of its parents matches the pattern. */
  public Self inside(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("inside") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        for (PsiElement element = t; element != null && !(element instanceof com.intellij.psi.PsiFile); element = element.getParent()) {
          if (pattern.accepts(element, context)) return true;
        }
        return false;
      }
    });
  }

  /** The element's parent matches the pattern. */
  public Self withParent(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withSuperParent(1, pattern);
  }

  /** The element matches at least one of the patterns. */
  @SafeVarargs
  public final Self andOr(@NotNull ElementPattern<?>... patterns) {
    return and(StandardPatterns.or(patterns));
  }

  /** A matched element is put into the matching context under the key. */
  public Self save(@NotNull com.intellij.openapi.util.Key<? super T> key) {
    return with(new PatternCondition<T>("save") {
      @Override
      @SuppressWarnings("unchecked")
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        context.put((com.intellij.openapi.util.Key<T>)key, t);
        return true;
      }
    });
  }
}
