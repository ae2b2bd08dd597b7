// Stand-in for the host: makes the highlighter that colours a file type's text; nothing is coloured here.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorHighlighterFactory {
  private static final EditorHighlighterFactory ourInstance = new EditorHighlighterFactory();

  public static EditorHighlighterFactory getInstance() {
    return ourInstance;
  }

  public @NotNull EditorHighlighter createEditorHighlighter(@NotNull FileType fileType, @NotNull EditorColorsScheme scheme,
                                                            @Nullable Project project) {
    return new EditorHighlighter() { };
  }
}
