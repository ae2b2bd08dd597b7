package com.intellij.plugins.watcher.util;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Records the text a process printed, with its output type, so that a console opened after the process ended can
 * show it: apply replays the history into that console's handler.
 */
public final class HistoryProcessListener implements ProcessListener {
  private final List<Pair<String, Key>> myHistory = new CopyOnWriteArrayList<>();

  @Override
  public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
    String text = event.getText();
    if (text != null) myHistory.add(Pair.create(text, outputType));
  }

  public void apply(@NotNull ProcessHandler handler) {
    for (Pair<String, Key> entry : myHistory) {
      handler.notifyTextAvailable(entry.getFirst(), entry.getSecond());
    }
  }
}
