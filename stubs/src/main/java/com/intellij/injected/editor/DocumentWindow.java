// Stand-in for the host: the document of an injected fragment, a window on its host document.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public interface DocumentWindow extends Document {
  @NotNull Document getDelegate();
}
