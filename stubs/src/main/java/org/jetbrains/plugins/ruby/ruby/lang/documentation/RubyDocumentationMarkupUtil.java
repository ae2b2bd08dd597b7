// Stand-in for the host: the Ruby plug-in's documentation markup.
package org.jetbrains.plugins.ruby.ruby.lang.documentation;

import org.jetbrains.annotations.NotNull;

public final class RubyDocumentationMarkupUtil {
  public static void appendCode(@NotNull StringBuilder builder, @NotNull String text) {
    builder.append("<code>").append(text).append("</code>");
  }
}
