/*
 * Console properties for JavaScript test runs that carry a composite of stack trace filters and
 * use it to find where a failed test's error happened. Callers register filters through
 * addStackTraceFilter. getErrorNavigatable then runs them over each line of the ANSI-stripped
 * trace and returns the first file link that lands inside the call expression enclosing the test's
 * location.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.filters.FileHyperlinkInfo;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsTestConsoleProperties extends SMTRunnerConsoleProperties {

  private final CompositeFilter myStackTraceFilter;

  public JsTestConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    super(config, testFrameworkName, executor);
    myStackTraceFilter = new CompositeFilter(config.getProject());
  }

  public void addStackTraceFilter(@NotNull Filter filter) {
    myStackTraceFilter.addFilter(filter);
  }

  @NotNull
  public List<Filter> getStackTrackFilters() {
    return myStackTraceFilter.getFilters();
  }

  @Nullable
  public Navigatable getErrorNavigatable(@NotNull Location<?> location, @NotNull String stacktrace) {
    // With no filters registered no line can yield a link, so the search is skipped.
    if (myStackTraceFilter.isEmpty()) {
      return null;
    }
    PsiElement navigationElement = location.getPsiElement();
    // The search is bounded by the nearest call expression strictly above the location's element,
    // not the element itself; without one there is nothing to match against.
    PsiElement enclosingElement = getEnclosingElement(navigationElement);
    if (enclosingElement == null) {
      return null;
    }
    String withoutAnsiStackTrace = clearAnsi(stacktrace);
    int stacktraceLength = withoutAnsiStackTrace.length();
    String[] lines = StringUtil.splitByLines(withoutAnsiStackTrace);
    for (String line : lines) {
      // Each line is filtered on its own, with the cleaned trace's total length passed as the
      // entire length; lines whose result has no file link are skipped.
      Filter.Result result = myStackTraceFilter.applyFilter(line, stacktraceLength);
      HyperlinkInfo info = result != null ? result.getFirstHyperlinkInfo() : null;
      if (info instanceof FileHyperlinkInfo) {
        OpenFileDescriptor descriptor = ((FileHyperlinkInfo)info).getDescriptor();
        if (descriptor != null && isInside(enclosingElement, descriptor)) {
          return descriptor;
        }
      }
    }
    return null;
  }

  @NotNull
  private static String clearAnsi(@NotNull String stacktrace) {
    StringBuilder buffer = new StringBuilder();
    new AnsiEscapeDecoder().escapeText(
      stacktrace, ProcessOutputTypes.STDOUT, (text, attributes) -> buffer.append(text));
    return buffer.toString();
  }

  @Nullable
  private static PsiElement getEnclosingElement(@NotNull PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSCallExpression.class, true);
  }

  private static boolean isInside(@NotNull PsiElement enclosingElement, @NotNull OpenFileDescriptor descriptor) {
    // The element's file is taken through getOriginalFile, so a PSI copy still compares against
    // the real file; a negative offset from the descriptor never counts as inside.
    if (descriptor.getFile().equals(enclosingElement.getContainingFile().getOriginalFile().getVirtualFile())) {
      int offset = descriptor.getOffset();
      return offset >= 0 && enclosingElement.getTextRange().contains(offset);
    }
    return false;
  }
}
