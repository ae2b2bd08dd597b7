package com.intellij.lang.javascript.buildTools.gulp.codeInsight;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The task definitions of a gulpfile as its PSI shows them: calls like {@code gulp.task('build', ...)}.
 */
public final class GulpfilePsiStructure {
  private static final String TASK_METHOD_NAME = "task";

  private GulpfilePsiStructure() {
  }

  /**
   * The innermost task definition around the element within the gulpfile: the task's name and its call, or null when
   * the element is in no task definition.
   */
  @Nullable
  public static Pair<String, JSCallExpression> findEnclosingTask(@NotNull PsiElement element, @NotNull JSFile gulpfile) {
    JSCallExpression call = PsiTreeUtil.getParentOfType(element, JSCallExpression.class, false);
    while (call != null && call.getContainingFile() == gulpfile) {
      String taskName = getDefinedTaskName(call);
      if (taskName != null) {
        return Pair.create(taskName, call);
      }
      call = PsiTreeUtil.getParentOfType(call, JSCallExpression.class, true);
    }
    return null;
  }

  /** The name a {@code gulp.task('name', ...)} or {@code task('name', ...)} call defines, or null for any other call. */
  @Nullable
  private static String getDefinedTaskName(@NotNull JSCallExpression call) {
    JSExpression methodExpression = call.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression reference) || !TASK_METHOD_NAME.equals(reference.getReferenceName())) {
      return null;
    }
    JSExpression[] arguments = call.getArguments();
    if (arguments.length == 0 || !(arguments[0] instanceof JSLiteralExpression literal) || !literal.isQuotedLiteral()) {
      return null;
    }
    Object value = literal.getValue();
    return value instanceof String name && !name.isEmpty() ? name : null;
  }
}
