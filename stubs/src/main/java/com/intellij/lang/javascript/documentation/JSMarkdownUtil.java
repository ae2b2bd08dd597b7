// Stand-in for the host: the Markdown renderer (no renderer here: the text is shown as it is, escaped).
package com.intellij.lang.javascript.documentation;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

public final class JSMarkdownUtil {
  private JSMarkdownUtil() {
  }

  public static @NotNull String toHtml(@NotNull String markdown) {
    return StringUtil.escapeXmlEntities(markdown);
  }
}
