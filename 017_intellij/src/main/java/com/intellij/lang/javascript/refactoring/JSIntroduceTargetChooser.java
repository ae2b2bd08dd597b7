package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Picks one of the candidate targets of an introduce or extract refactoring (the expression, type or scope to work on) and
 * hands it to the callback; the presenter gives the text a candidate is shown with.
 */
@FunctionalInterface
public interface JSIntroduceTargetChooser<T> {
  void invoke(@NotNull Editor editor, @NotNull List<T> candidates, @NotNull Pass<T> callback, @NotNull Function<? super T, String> presenter);
}
