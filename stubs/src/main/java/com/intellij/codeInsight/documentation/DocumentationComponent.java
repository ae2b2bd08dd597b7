// Stand-in for the host: the quick-documentation popup component.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.editor.colors.ColorKey;

public class DocumentationComponent {
  public static final ColorKey COLOR_KEY = ColorKey.createColorKey("DOCUMENTATION_COLOR", new java.awt.Color(0xF7F7F7));
}
