package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The tasks of one gruntfile in the order `grunt --help` lists them; none until listed.
 */
public class GruntfileStructure extends JsbtFileStructure {
  private final List<Task> myTasks;

  public GruntfileStructure(@NotNull VirtualFile gruntfile) {
    this(gruntfile, List.of());
  }

  public GruntfileStructure(@NotNull VirtualFile gruntfile, @NotNull List<Task> tasks) {
    super(gruntfile);
    myTasks = List.copyOf(tasks);
  }

  @NotNull
  public List<Task> getTasks() {
    return myTasks;
  }

  @NotNull
  @Override
  public List<String> getTaskNames() {
    List<String> names = new ArrayList<>(myTasks.size());
    for (Task task : myTasks) {
      names.add(task.getName());
    }
    return names;
  }

  /** A task as grunt describes it: a multi task iterates over its targets; an alias runs the tasks it names. */
  public static final class Task {
    private final String myName;
    private final String myDescription;
    private final boolean myMultiTask;
    private final List<String> myAliasedTasks;

    public Task(@NotNull String name, @NotNull String description, boolean multiTask, @NotNull List<String> aliasedTasks) {
      myName = name;
      myDescription = description;
      myMultiTask = multiTask;
      myAliasedTasks = List.copyOf(aliasedTasks);
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public String getDescription() {
      return myDescription;
    }

    public boolean isMultiTask() {
      return myMultiTask;
    }

    /** The tasks an alias runs, in order; empty for a task that is no alias. */
    @NotNull
    public List<String> getAliasedTasks() {
      return myAliasedTasks;
    }
  }
}
