package com.intellij.plugins.watcher;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.problems.TaskProblemDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The problems the watchers' tools reported, per file they point to. Each batch remembers the file whose task
 * reported it (the initializer), the task's name and the file's modification stamp at that time, so a later run
 * of the same task for the same file replaces it and a changed file's problems are known to be stale.
 */
public final class TaskProblemsHolder {
  private final Map<VirtualFile, List<Entry>> myProblems = new ConcurrentHashMap<>();

  private static final class Entry {
    final long modificationStamp;
    final VirtualFile initializer;
    final String taskName;
    final List<TaskProblemDescription> problems;

    Entry(long modificationStamp, VirtualFile initializer, String taskName, List<TaskProblemDescription> problems) {
      this.modificationStamp = modificationStamp;
      this.initializer = initializer;
      this.taskName = taskName;
      this.problems = problems;
    }
  }

  public void addProblems(@NotNull VirtualFile file, long modificationStamp, @NotNull VirtualFile initializer, String taskName,
                          @NotNull List<TaskProblemDescription> problems) {
    myProblems.compute(file, (key, entries) -> {
      List<Entry> result = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
      result.add(new Entry(modificationStamp, initializer, taskName, new ArrayList<>(problems)));
      return result;
    });
  }

  /** Drops every problem that the named task reported when it ran for the initializer file. */
  public void clearByInitializer(@NotNull VirtualFile initializer, String taskName) {
    for (VirtualFile file : new ArrayList<>(myProblems.keySet())) {
      myProblems.computeIfPresent(file, (key, entries) -> {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
          if (!(entry.initializer.equals(initializer) && java.util.Objects.equals(entry.taskName, taskName))) {
            result.add(entry);
          }
        }
        return result.isEmpty() ? null : result;
      });
    }
  }
}
