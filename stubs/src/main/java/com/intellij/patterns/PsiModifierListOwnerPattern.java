// Stand-in for the host: a pattern of Java elements with modifiers and annotations.
package com.intellij.patterns;

import com.intellij.psi.PsiModifierListOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Unlike IntelliJ's class, which extends PsiElementPattern, this stub implements ElementPattern
 * directly, so its conditions are plain predicates.
 */
public class PsiModifierListOwnerPattern<T extends PsiModifierListOwner, Self extends PsiModifierListOwnerPattern<T, Self>> implements ElementPattern<T> {
  private final Class<T> myClass;
  private final List<Predicate<T>> myConditions = new ArrayList<>();

  public PsiModifierListOwnerPattern(@NotNull Class<T> aClass) {
    myClass = aClass;
  }

  @SuppressWarnings("unchecked")
  protected Self with(@NotNull Predicate<T> condition) {
    myConditions.add(condition);
    return (Self)this;
  }

  public Self withAnnotation(@NotNull String qualifiedName) {
    return with(owner -> owner.hasAnnotation(qualifiedName));
  }

  public Self withModifiers(String @NotNull ... modifiers) {
    return with(owner -> {
      for (String modifier : modifiers) {
        if (!owner.hasModifierProperty(modifier)) return false;
      }
      return true;
    });
  }

  public Self withoutModifiers(String @NotNull ... modifiers) {
    return with(owner -> {
      for (String modifier : modifiers) {
        if (owner.hasModifierProperty(modifier)) return false;
      }
      return true;
    });
  }

  /**
   * Only this one-argument form is overridden here, so the context-taking accepts falls back to
   * the interface default and ignores the ProcessingContext.
   */
  @Override
  public boolean accepts(@Nullable Object o) {
    if (!myClass.isInstance(o)) return false;
    for (Predicate<T> condition : myConditions) {
      if (!condition.test(myClass.cast(o))) return false;
    }
    return true;
  }
}
