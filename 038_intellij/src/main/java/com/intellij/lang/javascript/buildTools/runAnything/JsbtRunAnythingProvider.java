/*
 * Offers the tasks of a JavaScript build tool's buildfiles as Run Anything entries. getValues gets
 * the project from the data context and checks that the typed pattern starts with the tool's
 * command prefix. It then builds one run action per task name from each cached buildfile
 * structure, and findMatchingValue picks the one whose command equals the pattern. Subclasses
 * supply the service, prefix, command text and completion group title, and the service also gives
 * the help name and icon.
 */
package com.intellij.lang.javascript.buildTools.runAnything;

import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsbtRunAnythingProvider extends RunAnythingAnActionProvider<JsbtTaskRunAction> {

  @Override
  @Nullable
  public JsbtTaskRunAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Returns the first action, in buildfile order then task order, whose command equals the
    // whole pattern, or null if none does.
    return getValues(dataContext, pattern)
      .stream()
      .filter(value -> getCommand(value).equals(pattern))
      .findFirst()
      .orElse(null);
  }

  @NotNull
  public Collection<JsbtTaskRunAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    // If the data context carries no project, no values are offered at all.
    Project project = getProject(dataContext);
    if (project == null) {
      return Collections.emptyList();
    }
    // Text after the prefix does not narrow this list; once the prefix matches, every task of
    // every structure is returned.
    if (!hasCommandPrefix(pattern)) {
      return Collections.emptyList();
    }
    List<JsbtFileStructure> structures = getFileStructures(project);
    List<JsbtTaskRunAction> actions = new ArrayList<>();
    for (JsbtFileStructure structure : structures) {
      for (String taskName : structure.getTaskNames()) {
        actions.add(createAction(project, structure, taskName));
      }
    }
    return actions;
  }

  // The prefix must be the whole pattern or be followed by a space.
  public boolean hasCommandPrefix(@NotNull String pattern) {
    String prefix = getCommandPrefix();
    // With prefix "gulp", the patterns "gulp" and "gulp build" pass but "gulpx" fails; the length
    // test runs first, so charAt never reads past the end.
    return pattern.startsWith(prefix) && (pattern.length() == prefix.length() || pattern.charAt(prefix.length()) == ' ');
  }

  @Override
  @NotNull
  public abstract String getCommand(@NotNull JsbtTaskRunAction taskSet);

  @NotNull
  protected abstract JsbtService getService();

  @NotNull
  protected abstract String getCommandPrefix();

  @Nullable
  protected JsbtFileStructure getBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile) {
    // Only the cached structure is read, so a buildfile with no cached structure gives null here.
    return getService().getFileManager(project).getCachedStructure(buildfile);
  }

  @NotNull
  private JsbtTaskRunAction createAction(@NotNull Project project, @NotNull JsbtFileStructure structure, @NotNull String taskName) {
    // Each action wraps a task set holding exactly one task name.
    JsbtTaskSet task = new JsbtTaskSet(structure, Collections.singletonList(taskName));
    JsbtTaskRunAction action = new JsbtTaskRunAction(project, getService(), task);
    // The icon is set after construction because getIcon takes the finished action.
    action.setIcon(getIcon(action));
    return action;
  }

  public abstract @Nullable String getCompletionGroupTitle();

  @NotNull
  protected List<JsbtFileStructure> getFileStructures(@NotNull Project project) {
    JsbtFileManager fileManager = getService().getFileManager(project);
    List<JsbtFileStructure> result = new ArrayList<>();
    for (VirtualFile buildfile : fileManager.getBuildfiles()) {
      // Buildfiles whose structure lookup returned null are dropped, and the rest keep the order
      // given by getBuildfiles.
      ContainerUtil.addIfNotNull(result, getBuildfileStructure(project, buildfile));
    }
    return result;
  }

  @Nullable
  private static Project getProject(@NotNull DataContext dataContext) {
    return CommonDataKeys.PROJECT.getData(dataContext);
  }

  @Nullable
  public String getHelpGroupTitle() {
    // Every subclass shares this fixed help group title unless it overrides the method.
    return "Node.js";
  }

  @Nullable
  public String getHelpCommand() {
    // The help command shown is the service's name, not the command prefix.
    return getService().getName();
  }

  @Nullable
  public Icon getHelpIcon() {
    return getService().getIcon();
  }
}
