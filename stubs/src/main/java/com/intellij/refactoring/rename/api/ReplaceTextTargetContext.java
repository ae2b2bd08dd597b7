// Stand-in for the host: where text occurrences are replaced during a rename.
package com.intellij.refactoring.rename.api;

public enum ReplaceTextTargetContext {
  IN_PLAIN_TEXT
}
