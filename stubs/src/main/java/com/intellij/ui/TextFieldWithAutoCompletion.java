// Stand-in for the host: a text field that completes from a list of variants.
package com.intellij.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TextFieldWithAutoCompletion<T> extends JTextField {
  private final List<T> myVariants = new ArrayList<>();

  /**
   * project, icon and oneLineMode are ignored, and the variants are never offered, unlike the
   * platform field, which pops up completion from them.
   */
  public static @NotNull TextFieldWithAutoCompletion<String> create(@Nullable Project project, @NotNull Collection<String> items,
                                                                    @Nullable Icon icon, boolean oneLineMode, @Nullable String text) {
    TextFieldWithAutoCompletion<String> field = new TextFieldWithAutoCompletion<>();
    field.setVariants(items);
    field.setText(text);
    return field;
  }

  public void setVariants(@NotNull Collection<T> variants) {
    myVariants.clear();
    myVariants.addAll(variants);
  }

  /** Completes from a list of strings. */
  public static class StringsCompletionProvider implements com.intellij.util.textCompletion.TextCompletionProvider {
    private Collection<String> myItems;

    public StringsCompletionProvider(@Nullable Collection<String> items, @Nullable Icon icon) {
      myItems = items == null ? new ArrayList<>() : items;
    }

    /** Replaces the variants offered from now on. */
    public void setItems(@Nullable Collection<String> items) {
      myItems = items == null ? new ArrayList<>() : items;
    }

    public @NotNull Collection<String> getItems(String prefix, boolean cached, com.intellij.codeInsight.completion.CompletionParameters parameters) {
      return myItems;
    }
  }
}
