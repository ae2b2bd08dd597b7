package com.intellij.lang.javascript;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers the short form of a run's command line (for example "npm install"): the texts that stand
 * for the long command line a console shows when the process starts.
 */
public class ConsoleCommandLineFolder {
  private final List<String> myPlaceholderTexts = new ArrayList<>();

  public ConsoleCommandLineFolder() {
  }

  public ConsoleCommandLineFolder(@Nullable String placeholderText) {
    if (placeholderText != null) {
      addPlaceholderText(placeholderText);
    }
  }

  public void addPlaceholderText(@NotNull String text) {
    myPlaceholderTexts.add(text);
  }

  public void addPlaceholderTexts(@NotNull String... texts) {
    addPlaceholderTexts(List.of(texts));
  }

  public void addPlaceholderTexts(@NotNull Collection<String> texts) {
    myPlaceholderTexts.addAll(texts);
  }

  /** Adds the command line's last parameter as it stands now. */
  public void addLastParameterFrom(@NotNull GeneralCommandLine commandLine) {
    List<String> parameters = commandLine.getParametersList().getList();
    if (!parameters.isEmpty()) {
      addPlaceholderText(parameters.get(parameters.size() - 1));
    }
  }

  /**
   * Folds the command line the process handler's console prints into the placeholder. The host's
   * console does the folding; the stand-in console has none, so nothing changes on screen.
   */
  public void foldCommandLine(@NotNull ConsoleView console, @NotNull ProcessHandler processHandler) {
  }
}
