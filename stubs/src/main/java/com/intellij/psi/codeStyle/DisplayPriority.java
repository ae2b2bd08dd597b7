// Stand-in for the host: where a language's code-style page stands in the list of pages.
package com.intellij.psi.codeStyle;

public enum DisplayPriority {
  KEY_LANGUAGE_SETTINGS, LANGUAGE_SETTINGS
}
