/*
 * Lists and matches package.json scripts for Run Anything under one package name, on top of
 * JsbtRunAnythingProvider with NpmScriptsService as its backing service. Only the first file in
 * the importance-sorted package.json list is read, and a failed fetch yields no scripts. A chosen
 * script is shown as the run-script command text followed by its task names. Prefix, placeholder
 * and help text depend on whether the name is "yarn".
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.runAnything.items.RunAnythingHelpItem;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScriptRunAnythingProvider extends JsbtRunAnythingProvider {

  private final String myPackageName;

  public NpmScriptRunAnythingProvider(@NotNull String packageName) {
    myPackageName = packageName;
  }

  @NotNull
  @Override
  public String getCommand(@NotNull JsbtTaskRunAction value) {
    // The task names are joined with spaces after the run-script text. A task set with "build" and
    // "test" gives that text plus " build test".
    String command =
      NpmManager.getNpmCommandPresentableText(NodePackageRef.create(myPackageName), NpmCommand.RUN_SCRIPT) + ' ' + StringUtil.join(value.getTaskSet().getTaskNames(), " ");

    return command;
  }

  @NotNull
  @Override
  protected JsbtService getService() {
    JsbtService service = NpmScriptsService.getInstance();
    return service;
  }

  @Nullable
  @Override
  public Icon getIcon(@NotNull JsbtTaskRunAction value) {
    return NpmRunAnythingProvider.getIcon(myPackageName);
  }

  @NotNull
  @Override
  protected List<JsbtFileStructure> getFileStructures(@NotNull Project project) {
    // The list is sorted most important first, so taking its first item picks the top
    // package.json.
    List<VirtualFile> packageJsonFiles = PackageJsonBuildFileManager.getInstance(project).getPackageJsonSortedByImportanceDesc();
    // If the project has no package.json, the null item leads to an empty list below.
    VirtualFile packageJson = ContainerUtil.getFirstItem(packageJsonFiles);

    // createMaybeSingletonList turns a null structure into an empty list rather than a list
    // holding null.
    return packageJson != null ? ContainerUtil.createMaybeSingletonList(getBuildfileStructure(project, packageJson)) : Collections.emptyList();
  }

  @Nullable
  @Override
  protected JsbtFileStructure getBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile) {
    try {
      return NpmScriptsService.getInstance().fetchBuildfileStructure(project, buildfile);
    }
    catch (JsbtTaskFetchException e) {
      // A fetch failure is turned into null, so an unreadable package.json just contributes no
      // scripts instead of breaking the listing.
      return null;
    }
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return myPackageName;
  }

  @Nullable
  @Override
  public RunAnythingHelpItem getHelpItem(@NotNull DataContext dataContext) {
    // The yarn flag drives both the placeholder and the prefix in the help entry.
    boolean yarn = NpmRunAnythingProvider.isYarnPackage(myPackageName);

    return new RunAnythingHelpItem(getHelpCommandPlaceholder(yarn), getCommandPrefix(yarn), getHelpDescription(),
                                   NpmRunAnythingProvider.getIcon(myPackageName));
  }

  @Nullable
  @Override
  public Icon getHelpIcon() {
    return NpmRunAnythingProvider.getIcon(myPackageName);
  }

  @Override
  public boolean hasCommandPrefix(@NotNull String pattern) {
    // This uses the same word-boundary check as the combined provider, so "npmx" is not taken as
    // "npm".
    return NpmRunAnythingProvider.hasPackageNamePrefix(pattern, myPackageName);
  }

  @NotNull
  @Override
  protected String getCommandPrefix() {
    return getCommandPrefix(NpmRunAnythingProvider.isYarnPackage(myPackageName));
  }

  @NotNull
  private static String getCommandPrefix(boolean yarn) {
    // The prefix depends only on the yarn flag, not on the package name string itself.
    String npmPackagePresentableName = NpmManager.getNpmPackagePresentableName(yarn);
    return npmPackagePresentableName;
  }

  @Nullable
  @Override
  public String getHelpCommandPlaceholder() {
    return getHelpCommandPlaceholder(NpmRunAnythingProvider.isYarnPackage(myPackageName));
  }

  @NotNull
  private static String getHelpCommandPlaceholder(boolean yarn) {
    // The placeholder is the prefix followed by " run <script name>", showing the script form of
    // the command.
    String placeholder = getCommandPrefix(yarn) + " run <script name>";

    return placeholder;
  }

  @NotNull
  @Override
  public String getHelpCommand() {
    return myPackageName;
  }

  @Nullable
  @Override
  public String getHelpGroupTitle() {
    return myPackageName;
  }
}
