package com.intellij.lang.javascript.linter;

/**
 * Switches on the linters a project appears to use.
 */
public final class JSLinterGuesser {
  private JSLinterGuesser() {
  }

  /** Switches on every registered linter whose configuration files the project holds. */
  public static void guessLinters(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    for (JSLinterDescriptor descriptor : JSLinterDescriptor.EP_NAME.getExtensionList()) {
      if (descriptor.hasConfigFiles(project)) {
        descriptor.enable(project);
      }
    }
  }

  /** Why a linter was switched on; passed to JSLinterDescriptor.postEnable. */
  public enum EnableCase {
  }
}
