/*
 * Matches Run Anything patterns that start with the package manager's name. A pattern either
 * parses into one NpmCommand with its arguments, or lists every command whose full text starts
 * with the pattern. getCommand rebuilds the text from an action. When the inner action is
 * performed, it builds an npm run configuration for the first package.json by importance and runs
 * it with the default Run executor. isYarn(), worked out from myPackageName, picks the spelling of
 * each command.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the package manager's own commands ("npm install", "yarn add", ...) as Run Anything items; a typed command with
 * arguments, "npm install lodash", runs as an npm run configuration of the project's main package.json.
 */
public class NpmCommandRunAnythingProvider extends RunAnythingAnActionProvider<NpmCommandRunAnythingProvider.NpmCommandAction> {
  /**
   * The package manager name as typed, such as "npm". Every accepted pattern must start with it,
   * and every command text begins with it.
   */
  private final String myPackageName;

  public NpmCommandRunAnythingProvider(@NotNull String packageName) {
    myPackageName = packageName;
  }

  @Nullable
  @Override
  public NpmCommandAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    // Without a project, or without the package manager prefix, nothing matches.
    if (project == null || !NpmRunAnythingProvider.hasPackageNamePrefix(pattern, myPackageName)) {
      return null;
    }
    // "npm install lodash --save": the first word after the package name is the command, the rest its arguments
    String rest = pattern.substring(myPackageName.length()).trim();
    // Worked example with "npm install lodash --save": the rest is "install lodash --save", so
    // space is 7, cliOption is "install" and the arguments are "lodash --save".
    int space = rest.indexOf(' ');
    // With no space, the whole rest is the command. "npm install" gives cliOption "install" and
    // empty arguments.
    String cliOption = space < 0 ? rest : rest.substring(0, space);
    // Commands are tried in NpmCommand declaration order, and the first whose spelling equals the
    // word wins.
    for (NpmCommand command : NpmCommand.values()) {
      if (command.getCliOption(isYarn()).equals(cliOption)) {
        return new NpmCommandAction(project, command, space < 0 ? "" : rest.substring(space + 1).trim());
      }
    }
    // If the first word is not any command's spelling, there is no match.
    return null;
  }

  @NotNull
  @Override
  public Collection<NpmCommandAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null || !NpmRunAnythingProvider.hasPackageNamePrefix(pattern, myPackageName)) {
      return Collections.emptyList();
    }
    // A fully typed command, arguments included, is offered on its own.
    NpmCommandAction typed = findMatchingValue(dataContext, pattern);
    if (typed != null) {
      return Collections.singletonList(typed);
    }
    List<NpmCommandAction> result = new ArrayList<>();
    // Otherwise each command is offered without arguments when its text starts with the pattern.
    // The pattern is not trimmed, so "npm " matches every command.
    for (NpmCommand command : NpmCommand.values()) {
      NpmCommandAction action = new NpmCommandAction(project, command, "");
      if (getCommand(action).startsWith(pattern)) {
        result.add(action);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public String getCommand(@NotNull NpmCommandAction value) {
    // Example: "npm" and install give "npm install". With the arguments "lodash", the result is
    // "npm install lodash". Empty arguments add no trailing space.
    String command = myPackageName + ' ' + value.myCommand.getCliOption(isYarn());
    return value.myArguments.isEmpty() ? command : command + ' ' + value.myArguments;
  }

  private boolean isYarn() {
    // Depends only on myPackageName, so the answer stays the same for the whole life of the
    // provider.
    return NpmRunAnythingProvider.isYarnPackage(myPackageName);
  }

  /** Runs one command of the package manager in the directory of the project's main package.json. */
  public class NpmCommandAction extends DumbAwareAction {
    private final Project myProject;
    private final NpmCommand myCommand;
    private final String myArguments;

    /**
     * This is an inner class, so its text and icon come from the enclosing provider's
     * myPackageName. The text leaves out the arguments.
     */
    NpmCommandAction(@NotNull Project project, @NotNull NpmCommand command, @NotNull String arguments) {
      super(myPackageName + ' ' + command.getCliOption(NpmRunAnythingProvider.isYarnPackage(myPackageName)), null,
            NpmRunAnythingProvider.getIcon(myPackageName));
      myProject = project;
      myCommand = command;
      myArguments = arguments;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Takes the first package.json in the project's importance order. If there is none, the
      // action does nothing.
      VirtualFile packageJson = ContainerUtil.getFirstItem(PackageJsonBuildFileManager.getInstance(myProject).getPackageJsonSortedByImportanceDesc());
      if (packageJson == null) {
        return;
      }
      // Starts from the template configuration of the npm type, then replaces its run settings
      // with the ones built here.
      NpmRunConfiguration configuration = (NpmRunConfiguration)NpmConfigurationType.getInstance().createTemplateConfiguration(myProject);
      configuration.setRunSettings(NpmRunSettings.builder()
                                     .setPackageJsonPath(packageJson.getPath())
                                     .setCommand(myCommand)
                                     .setArguments(myArguments)
                                     .setPackageManagerPackageRef(NpmRunAnythingProvider.getPackageRef(myProject, myPackageName))
                                     .build());
      // Gives the configuration its generated name only once its settings are in place.
      configuration.setGeneratedName();
      // Runs the configuration with the default Run executor. The supplier returns the single
      // configuration built above.
      ProgramRunnerUtil.executeConfiguration(myProject, () -> configuration, DefaultRunExecutor.getRunExecutorInstance());
    }
  }
}
