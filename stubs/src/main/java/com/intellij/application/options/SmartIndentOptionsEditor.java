// Stand-in for the host: the indent options panel with continuation and smart-tab options.
package com.intellij.application.options;

public class SmartIndentOptionsEditor extends IndentOptionsEditor {
}
