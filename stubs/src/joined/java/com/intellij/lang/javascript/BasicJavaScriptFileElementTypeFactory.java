// Stand-in for the host: the service that makes the file element type (the tree root) of a JavaScript dialect; each
// call makes the program's JSFileElementType of that language.
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.types.JSFileElementType;
import org.jetbrains.annotations.NotNull;

public class BasicJavaScriptFileElementTypeFactory {
  public static @NotNull JSFileElementType create(@NotNull Language language) {
    return JSFileElementType.create(language);
  }
}
