package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The qualified item processor of plain JavaScript: a {@link QualifiedItemProcessor} over the file of the place.
 */
public class JavaScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {
  public JavaScriptQualifiedItemProcessor(@NotNull T sink, @NotNull PsiElement place) {
    super(sink, place.getContainingFile());
  }

  /**
   * Global declarations, implicit ones included, whose qualified name is the given type name, in the resolve scope of the place.
   */
  @NotNull
  public static Collection<? extends PsiElement> resolveGlobalTypeElementsByName(@NotNull String type, @NotNull PsiElement place) {
    return JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(type, JSResolveUtil.getResolveScope(place));
  }
}
