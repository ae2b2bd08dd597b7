// Stand-in for the host: the text of a file open in the IDE.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface Document extends UserDataHolder {
  @NotNull String getText();

  default @NotNull String getText(@NotNull com.intellij.openapi.util.TextRange range) {
    return range.substring(getText());
  }

  default @NotNull CharSequence getImmutableCharSequence() {
    return getCharsSequence();
  }

  default @NotNull CharSequence getCharsSequence() {
    return getText();
  }

  /** Grows with every change of the text; the stand-in's documents report none. */
  default long getModificationStamp() {
    return 0;
  }

  void setText(@NotNull CharSequence text);

  default int getLineCount() {
    String text = getText();
    int count = 1;
    for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
    return count;
  }

  default int getLineStartOffset(int line) {
    String text = getText();
    int offset = 0;
    for (int i = 0; i < line; i++) offset = text.indexOf('\n', offset) + 1;
    return offset;
  }

  default int getTextLength() {
    return getText().length();
  }

  default void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    String text = getText();
    setText(text.substring(0, startOffset) + s + text.substring(endOffset));
  }

  default void insertString(int offset, @NotNull CharSequence s) {
    replaceString(offset, offset, s);
  }

  default void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /** The 0-based line of the offset: the number of line breaks before it. */
  default int getLineNumber(int offset) {
    String text = getText();
    int line = 0;
    for (int i = 0; i < Math.min(offset, text.length()); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  /** A range of the text; this one keeps the offsets it was made with. */
  default @NotNull RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return new RangeMarker() {
      @Override
      public int getStartOffset() {
        return startOffset;
      }

      @Override
      public int getEndOffset() {
        return endOffset;
      }

      @Override
      public boolean isValid() {
        return true;
      }
    };
  }

  default @NotNull RangeMarker createRangeMarker(@NotNull com.intellij.openapi.util.TextRange range) {
    return createRangeMarker(range.getStartOffset(), range.getEndOffset());
  }

  /** A range of the text that edits must leave as it is. */
  default @NotNull RangeMarker createGuardedBlock(int startOffset, int endOffset) {
    return createRangeMarker(startOffset, endOffset);
  }

  /** The stand-in's documents send no change events. */
  default void addDocumentListener(@NotNull com.intellij.openapi.editor.event.DocumentListener listener) {
  }

  /** As {@link #addDocumentListener(com.intellij.openapi.editor.event.DocumentListener)}, removed when the parent is disposed. */
  default void addDocumentListener(@NotNull com.intellij.openapi.editor.event.DocumentListener listener,
                                   @NotNull com.intellij.openapi.Disposable parentDisposable) {
    addDocumentListener(listener);
  }

  default void removeDocumentListener(@NotNull com.intellij.openapi.editor.event.DocumentListener listener) {
  }

  default int getLineEndOffset(int line) {
    String text = getText();
    int end = text.indexOf('\n', getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  /** Whether changes are refused; the stand-in's documents do not refuse them. */
  default void setReadOnly(boolean isReadOnly) {
  }
}
