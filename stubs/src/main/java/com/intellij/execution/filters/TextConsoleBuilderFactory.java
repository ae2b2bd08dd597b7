// Stand-in for the host: makes console builders.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

/**
 * Builders made here give consoles that discard all printed text, unlike the IntelliJ Platform's,
 * which show it.
 */
public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory ourInstance = new TextConsoleBuilderFactory();

  public static @NotNull TextConsoleBuilderFactory getInstance() {
    return ourInstance;
  }

  public @NotNull TextConsoleBuilder createBuilder(@NotNull Project project) {
    return new TextConsoleBuilder() {
    };
  }

  public @NotNull TextConsoleBuilder createBuilder(@NotNull Project project, @NotNull GlobalSearchScope scope) {
    return new TextConsoleBuilder() {
    };
  }
}
