/*
 * Offers npm or yarn entries in Run Anything by joining a package.json script provider and a
 * bare-command provider built for the same package name. Lookups ask the script provider first and
 * the command provider second. Each hit is wrapped in an NpmAction that remembers which side it
 * came from, so getCommand and actionPerformed go back to the right delegate. Script actions run
 * under a package reference picked by getPackageRef. The Npm and Yarn subclasses fix the name to
 * "npm" or "yarn".
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NpmRunAnythingProvider extends RunAnythingAnActionProvider<NpmRunAnythingProvider.NpmAction> {

  public static final String HELP_GROUP_TITLE = "Node.js";

  /**
   * Both delegates get the same package name in the constructor, so the two sides stay in step.
   */
  private final NpmScriptRunAnythingProvider myScriptsProvider;
  private final NpmCommandRunAnythingProvider myCommandProvider;
  private final String myPackageName;

  private NpmRunAnythingProvider(@NotNull String packageName) {
    myPackageName = packageName;
    myScriptsProvider = new NpmScriptRunAnythingProvider(packageName);
    myCommandProvider = new NpmCommandRunAnythingProvider(packageName);
  }

  /**
   * The name must be followed by a space or end the pattern. "npm" and "npm run" match, but "npmx"
   * fails because the character at index 3 is 'x'.
   */
  public static boolean hasPackageNamePrefix(@NotNull String pattern, @NotNull String packageName) {
    return pattern.startsWith(packageName) && (pattern.length() == packageName.length() || pattern.charAt(packageName.length()) == ' ');
  }

  @Nullable
  @Override
  public NpmAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Scripts are checked before commands, so a pattern that fits both resolves to the script.
    JsbtTaskRunAction value = myScriptsProvider.findMatchingValue(dataContext, pattern);

    if (value != null) {
      return new NpmAction(value);
    }

    NpmCommandRunAnythingProvider.NpmCommandAction commandAction = myCommandProvider.findMatchingValue(dataContext, pattern);

    return commandAction != null ? new NpmAction(commandAction) : null;
  }

  @NotNull
  @Override
  public Collection<NpmAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Without a project in the context there is nothing to list, so an empty list comes back.
    Project project = CommonDataKeys.PROJECT.getData(dataContext);

    if (project == null) {
      return Collections.emptyList();
    }

    // This filters out patterns meant for the other package manager, such as "yarn ..." reaching
    // the npm provider.
    if (!hasPackageNamePrefix(pattern, myPackageName)) {
      return Collections.emptyList();
    }

    List<NpmAction> result = new ArrayList<>();

    // Script entries are added before command entries, which keeps that order in the result.
    for (JsbtTaskRunAction jsbtAction : myScriptsProvider.getValues(dataContext, pattern)) {
      result.add(new NpmAction(jsbtAction));
    }

    for (NpmCommandRunAnythingProvider.NpmCommandAction commandAction : myCommandProvider.getValues(dataContext, pattern)) {
      result.add(new NpmAction(commandAction));
    }

    return result;
  }

  @NotNull
  @Override
  public String getCommand(@NotNull NpmAction value) {
    // Only one of the wrapped actions is set in an NpmAction, so the flag must pick the delegate
    // before its getter is called.
    String command =
      value.isNpmScriptAction() ? myScriptsProvider.getCommand(value.getJsbtAction()) : myCommandProvider.getCommand(value.getCommandAction());

    return command;
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return myPackageName;
  }

  @Nullable
  @Override
  public String getHelpGroupTitle() {
    return HELP_GROUP_TITLE;
  }

  @Nullable
  @Override
  public Icon getHelpIcon() {
    return getIcon(myPackageName);
  }

  static Icon getIcon(@NotNull String packageName) {
    return isYarnPackage(packageName)
           ? JavaScriptLanguageIcons.Nodejs.Yarn
           : JavaScriptLanguageIcons.BuildTools.Npm.Npm_16;
  }

  @Nullable
  @Override
  public String getHelpCommandPlaceholder() {
    return myPackageName + " <command>";
  }

  @Nullable
  @Override
  public String getHelpCommand() {
    return myPackageName;
  }

  @NotNull
  public static NodePackageRef getPackageRef(@NotNull Project project, @NotNull String packageName) {
    // If the wanted kind (yarn or not) matches the project's configured package manager, the
    // project-level reference is used. Otherwise the bare name is used. For example, the "yarn"
    // provider in a project set to npm gets NodePackageRef.create("yarn").
    NodePackageRef packageRef = NpmManager.getInstance(project).getPackageRef();
    boolean isPreferredPackageYarn = isYarnPackage(packageName);

    if (isPreferredPackageYarn == NpmUtil.isYarnAlikePackageRef(packageRef)) {
      // Preferred package and configured package are of the same kind, so use the project's one
      NodePackageRef ref = NpmUtil.createProjectPackageManagerPackageRef();

      return ref;
    }

    NodePackageRef ref = NodePackageRef.create(packageName);

    return ref;
  }

  static boolean isYarnPackage(@NotNull String packageName) {
    // Only the exact string "yarn" counts. Every other name, "npm" included, gets npm icons and
    // npm handling.
    return "yarn".equals(packageName);
  }

  /**
   * This is an inner class so it can read the enclosing provider's myPackageName. Each constructor
   * sets exactly one of the two fields and leaves the other null.
   */
  class NpmAction extends DumbAwareAction {

    private final JsbtTaskRunAction myJsbtAction;
    private final NpmCommandRunAnythingProvider.NpmCommandAction myCommandAction;

    NpmAction(@NotNull JsbtTaskRunAction jsbtAction) {
      // Text, description and icon are copied from the wrapped action, so the popup shows it
      // unchanged.
      super(jsbtAction.getTemplateText(), jsbtAction.getTemplatePresentation().getDescription(), jsbtAction.getTemplatePresentation().getIcon());

      myJsbtAction = jsbtAction;
      myCommandAction = null;
    }

    NpmAction(@NotNull NpmCommandRunAnythingProvider.NpmCommandAction commandAction) {
      super(commandAction.getTemplateText(), commandAction.getTemplatePresentation().getDescription(),
            commandAction.getTemplatePresentation().getIcon());

      myJsbtAction = null;
      myCommandAction = commandAction;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
      if (myJsbtAction != null) {
        Project project = event.getProject();

        // Without a project there is no configured manager to compare against, so the bare package
        // name is used.
        NodePackageRef packageRef = project != null ? getPackageRef(project, myPackageName) : NodePackageRef.create(myPackageName);

        // The script is started inside runWithPreferredNpmPackage, so the chosen package reference
        // applies for that run.
        NpmScriptsService.getInstance().runWithPreferredNpmPackage(packageRef, () -> myJsbtAction.actionPerformed(event));
      }
      else {
        myCommandAction.actionPerformed(event);
      }
    }

    public boolean isNpmScriptAction() {
      return myJsbtAction != null;
    }

    @NotNull
    JsbtTaskRunAction getJsbtAction() {
      return myJsbtAction;
    }

    @NotNull
    NpmCommandRunAnythingProvider.NpmCommandAction getCommandAction() {
      return myCommandAction;
    }
  }

  public static class Npm extends NpmRunAnythingProvider {
    public Npm() {
      super("npm");
    }
  }

  public static class Yarn extends NpmRunAnythingProvider {
    public Yarn() {
      super("yarn");
    }
  }
}
