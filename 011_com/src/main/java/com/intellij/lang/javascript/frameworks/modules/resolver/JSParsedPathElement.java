package com.intellij.lang.javascript.frameworks.modules.resolver;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One '/'-separated element of a module path, as written (decoded when the path is URL-encoded). */
public final class JSParsedPathElement {
  @NotNull private final String myText;

  public JSParsedPathElement(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  public static final class Parser {
    private Parser() {
    }

    /** The non-empty elements of the path in order: "./a/b/" gives ".", "a", "b". */
    public static JSParsedPathElement @NotNull [] parseReferenceText(@NotNull String text, boolean urlEncoded) {
      List<String> parts = StringUtil.split(text, "/");
      JSParsedPathElement[] result = new JSParsedPathElement[parts.size()];
      for (int i = 0; i < result.length; i++) {
        String part = parts.get(i);
        result[i] = new JSParsedPathElement(urlEncoded ? decode(part) : part);
      }
      return result;
    }

    @NotNull
    private static String decode(@NotNull String part) {
      try {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException e) {
        // A malformed escape is kept as written.
        return part;
      }
    }
  }
}
