// Stand-in for the host: the Spring plug-in's description of a resource path to resolve.
package com.intellij.spring.model.utils.resources;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class SpringResourcesBuilder {
  private SpringResourcesBuilder() {
  }

  /**
   * The element, text and every later setting are dropped here; the Spring plug-in's builder keeps
   * them.
   */
  public static @NotNull SpringResourcesBuilder create(@NotNull PsiElement element, @NotNull String text) {
    return new SpringResourcesBuilder();
  }

  public @NotNull SpringResourcesBuilder filter(@NotNull Condition<PsiFileSystemItem> filter) {
    return this;
  }

  public @NotNull SpringResourcesBuilder fromRoot(boolean fromRoot) {
    return this;
  }

  public @NotNull SpringResourcesBuilder endingSlashNotAllowed(boolean endingSlashNotAllowed) {
    return this;
  }

  public @NotNull SpringResourcesBuilder customDefaultPathEvaluator(@NotNull Function<PsiFile, Collection<PsiFileSystemItem>> evaluator) {
    return this;
  }
}
