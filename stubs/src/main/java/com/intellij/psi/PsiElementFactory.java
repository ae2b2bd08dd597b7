// Stand-in for the host: creates Java PSI from text; with no Java parser here a member is a light element holding its text, the rest fails.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElementFactory {
  /**
   * Always throws in this stub; IntelliJ parses the text into a Java expression.
   */
  default PsiExpression createExpressionFromText(@NotNull String text, @Nullable PsiElement context) throws IncorrectOperationException {
    throw new IncorrectOperationException("No Java parser: " + text);
  }

  default @NotNull PsiClassType createType(@NotNull PsiClass aClass) {
    return new PsiClassType() {
      @Override
      public @Nullable PsiClass resolve() {
        return aClass;
      }
    };
  }

  default @NotNull PsiMethod createMethodFromText(@NotNull String text, @Nullable PsiElement context) throws IncorrectOperationException {
    // Keeps only the text, with no return type or parameters whatever it declares, unlike
    // IntelliJ's parsed method.
    return new PsiMethod() {
      @Override
      public @Nullable PsiType getReturnType() {
        return null;
      }

      @Override
      public @NotNull PsiParameterList getParameterList() {
        return () -> PsiParameter.EMPTY_ARRAY;
      }

      @Override
      public String getText() {
        return text;
      }
    };
  }

  default @NotNull PsiType createTypeFromText(@NotNull String text, @org.jetbrains.annotations.Nullable PsiElement context)
    throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No Java parser here: " + text);
  }

  default @NotNull PsiField createFieldFromText(@NotNull String text, @Nullable PsiElement context) throws IncorrectOperationException {
    return new PsiField() {
      @Override
      public @NotNull PsiType getType() {
        throw new IncorrectOperationException("No Java parser: " + text);
      }

      @Override
      public String getText() {
        return text;
      }
    };
  }
}
