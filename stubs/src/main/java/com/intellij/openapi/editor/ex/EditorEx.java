// Stand-in for the host: an editor with its component, colour scheme, highlighter and markup model.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.HashMap;
import java.util.Map;

public interface EditorEx extends Editor {
  @NotNull JComponent getComponent();

  @NotNull EditorColorsScheme getColorsScheme();

  @NotNull MarkupModel getMarkupModel();

  void setHighlighter(@NotNull EditorHighlighter highlighter);

  default void setHorizontalScrollbarVisible(boolean visible) {
  }

  default void setCaretEnabled(boolean enabled) {
  }

  /** The editor EditorFactory makes: its document, a panel and a markup model that keeps its highlighters. */
  class Plain implements EditorEx {
    private final Document myDocument;
    /**
     * An empty panel; IntelliJ's is the painted editor view.
     */
    private final JComponent myComponent = new JPanel();
    /**
     * Its own empty scheme, not the global one IntelliJ's editors start from.
     */
    private final EditorColorsScheme myScheme = new EditorColorsScheme() { };
    private final MarkupModel myMarkupModel = new MarkupModel.Plain();
    private final Map<Key<?>, Object> myUserData = new HashMap<>();

    public Plain(@NotNull Document document) {
      myDocument = document;
    }

    @Override
    public @NotNull Document getDocument() {
      return myDocument;
    }

    @Override
    public @NotNull JComponent getComponent() {
      return myComponent;
    }

    @Override
    public @NotNull EditorColorsScheme getColorsScheme() {
      return myScheme;
    }

    @Override
    public @NotNull MarkupModel getMarkupModel() {
      return myMarkupModel;
    }

    /**
     * Drops the highlighter, unlike IntelliJ's editors, which keep it and colour their text with
     * it.
     */
    @Override
    public void setHighlighter(@NotNull EditorHighlighter highlighter) {
    }

    @Override
    public <T> @Nullable T getUserData(@NotNull Key<T> key) {
      //noinspection unchecked
      return (T)myUserData.get(key);
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
      myUserData.put(key, value);
    }
  }
}
