/*
 * Keeps a gulpfile's task list, which can be replaced after construction; the volatile field holds
 * an unmodifiable copy, so a reader sees either the old list or the new one.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The tasks of one gulpfile in the order gulp lists them; empty until setTasks.
 */
public class GulpfileStructure extends JsbtFileStructure {
  private volatile List<GulpTask> myTasks = List.of();

  public GulpfileStructure(@NotNull VirtualFile gulpfile) {
    super(gulpfile);
  }

  @NotNull
  public List<GulpTask> getTasks() {
    return myTasks;
  }

  public void setTasks(@NotNull List<GulpTask> tasks) {
    // List.copyOf rejects null elements and detaches the stored list from the caller's.
    myTasks = List.copyOf(tasks);
  }

  @NotNull
  @Override
  public List<String> getTaskNames() {
    List<String> names = new ArrayList<>(myTasks.size());
    for (GulpTask task : myTasks) {
      names.add(task.getName());
    }
    return names;
  }
}
