/*
 * Keeps an ordered list of watched tasks, each paired with an enabled flag, and saves it together
 * with a list of suppressed task names. Subclasses own the storage of the suppressed names.
 * getState writes everything into one XML element through getElement. loadState parses it back
 * through getTaskOptions and then replaces both the task list and the suppressed names. The list
 * is copy-on-write, so an iteration keeps working on the snapshot it started with while other
 * calls replace or append entries.
 */
package com.intellij.plugins.watcher.model;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugins.watcher.config.FileWatchersState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.Accessor;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TasksPersistentComponent implements PersistentStateComponent<Element> {
  private final List<Pair<TaskOptions, Boolean>> myTasks = new CopyOnWriteArrayList<Pair<TaskOptions, Boolean>>();
  public static final String TASK_OPTIONS = "TaskOptions";
  public static final String TASK_ENABLED = "isEnabled";

  @NotNull
  public List<Pair<TaskOptions, Boolean>> getTasks() {
    //noinspection ConstantConditions
    return myTasks;
  }

  public void setTasks(List<Pair<TaskOptions, Boolean>> tasks) {
    myTasks.clear();
    myTasks.addAll(tasks);
  }

  @Nullable
  @Override
  public Element getState() {
    return getElement(getTasks(), getSuppressedTaskNames());
  }

  @NotNull
  public abstract List<String> getSuppressedTaskNames();

  public abstract void setSuppressedTaskNames(@NotNull List<String> suppressedTaskNames);

  private static final String SUPPRESSED_TASK_NAMES = "suppressed-tasks";
  @NotNull
  public static Element getElement(List<Pair<TaskOptions, Boolean>> tasks, @NotNull List<String> suppressedTaskNames) {
    Element element = new Element("TaskOptions");
    for (Pair<TaskOptions, Boolean> task : tasks) {
      // Serialization skips any accessor whose type is the environment data class. The very next
      // step writes that data into the same element through its own writeExternal, and
      // getTaskOptions reads it back with readExternal.
      Element taskElement = XmlSerializer.serialize(task.getFirst(), new SerializationFilter() {
        @Override
        public boolean accepts(@NotNull Accessor accessor, @NotNull Object bean) {
          return accessor.getGenericType() != EnvironmentVariablesData.class;
        }
      });
      task.getFirst().getEnvData().writeExternal(taskElement);
      // The enabled attribute is omitted when the flag is null. On loading, a missing attribute
      // parses to false.
      if (task.getSecond() != null) {
        taskElement.setAttribute(TASK_ENABLED, Boolean.toString(task.getSecond()));
      }
      element.addContent(taskElement);
    }
    if (!suppressedTaskNames.isEmpty()) {
      // The names are joined with ';', so ["a", "b"] becomes "a;b"; an empty list writes no
      // attribute at all.
      String allSuppressedTaskNames = StringUtil.join(suppressedTaskNames, ";");
      element.setAttribute(SUPPRESSED_TASK_NAMES, allSuppressedTaskNames);
    }
    //noinspection ConstantConditions
    return element;
  }

  @Override
  public void loadState(Element state) {
    final FileWatchersState options = getTaskOptions(state);
    setTasks(options.getTasks());
    setSuppressedTaskNames(options.getSuppressedTaskNames());
  }

  @NotNull
  public static FileWatchersState getTaskOptions(@NotNull Element state) {
    List<Pair<TaskOptions, Boolean>> tasks = new ArrayList<Pair<TaskOptions, Boolean>>();

    //noinspection unchecked
    List<Element> tasksElements = state.getChildren(TASK_OPTIONS);
    for (Element element : tasksElements) {
      // Each child element named TaskOptions matches the element name used by getElement. Elements
      // that deserialize to null are skipped.
      TaskOptions o = XmlSerializer.deserialize(element, TaskOptions.class);
      if (o == null) continue;
      EnvironmentVariablesData envData = EnvironmentVariablesData.readExternal(element);
      o.setEnvData(envData);
      tasks.add(Pair.create(o, Boolean.parseBoolean(element.getAttributeValue(TASK_ENABLED))));
    }
    List<String> suppressedTaskNames = Collections.emptyList();
    String suppressedTaskNamesStr = state.getAttributeValue(SUPPRESSED_TASK_NAMES);
    // A missing or blank attribute leaves the empty list. Otherwise "a;b" splits back into ["a",
    // "b"].
    if (!StringUtil.isEmptyOrSpaces(suppressedTaskNamesStr)) {
      suppressedTaskNames = StringUtil.split(suppressedTaskNamesStr, ";");
    }
    return new FileWatchersState(tasks, suppressedTaskNames);
  }

  @Nullable
  public Pair<TaskOptions, Boolean> findTaskByName(final String name) {
    // Returns the first pair whose name matches, ignoring case, or null when no task matches.
    return ContainerUtil.find(getTasks(), new Condition<Pair<TaskOptions, Boolean>>() {
      @Override
      public boolean value(Pair<TaskOptions, Boolean> pair) {
        return name.equalsIgnoreCase(pair.getFirst().getName());
      }
    });
  }

  /**
   * Unlike findTaskByName, matching here is case-sensitive, and every task with that name is
   * updated. The list is rebuilt in order and swapped in whole through setTasks, so the list's
   * identity and order stay the same.
   */
  public void setEnabledForTask(String name, boolean isEnabled) {
    List<Pair<TaskOptions, Boolean>> oldTasks = getTasks();
    int size = oldTasks.size();
    List<Pair<TaskOptions, Boolean>> newTasks = new ArrayList<Pair<TaskOptions, Boolean>>(size);
    for (Pair<TaskOptions, Boolean> pair : oldTasks) {
      TaskOptions options = pair.getFirst();
      if (name.equals(options.getName())) {
        newTasks.add(Pair.create(options, isEnabled));
      } else {
        newTasks.add(pair);
      }
    }
    setTasks(newTasks);
  }

  public void addTask(TaskOptions options, boolean isEnabled) {
    //noinspection ConstantConditions
    getTasks().add(Pair.create(options, isEnabled));
  }
}
