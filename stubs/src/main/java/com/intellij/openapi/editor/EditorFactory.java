// Stand-in for the host: makes and releases documents and editors; editors are kept until released, none is shown.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class EditorFactory {
  private static final EditorFactory ourInstance = new EditorFactory();
  private final List<Editor> myEditors = new ArrayList<>();

  public static EditorFactory getInstance() {
    // One instance made at class load; IntelliJ gets it from the application's services.
    return ourInstance;
  }

  public @NotNull Document createDocument(@NotNull CharSequence text) {
    return new DocumentImpl(text);
  }

  public synchronized Editor createEditor(@NotNull Document document) {
    Editor editor = new EditorEx.Plain(document);
    myEditors.add(editor);
    return editor;
  }

  public synchronized void releaseEditor(@NotNull Editor editor) {
    myEditors.remove(editor);
  }

  public synchronized Editor @NotNull [] getAllEditors() {
    return myEditors.toArray(new Editor[0]);
  }
}
