// Stand-in for the host: the indent options panel of a code-style page.
package com.intellij.application.options;

public class IndentOptionsEditor {
}
