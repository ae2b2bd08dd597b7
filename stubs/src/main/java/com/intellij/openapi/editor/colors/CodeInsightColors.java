// Stand-in for the host: the text attribute keys of code insight.
package com.intellij.openapi.editor.colors;

public interface CodeInsightColors {
  TextAttributesKey DEPRECATED_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("DEPRECATED_ATTRIBUTES");
}
