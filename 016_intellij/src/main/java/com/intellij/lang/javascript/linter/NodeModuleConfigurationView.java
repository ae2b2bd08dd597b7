/*
 * Builds the two settings fields a linter configuration page uses: a read-only Node interpreter
 * field and an editable package-directory field with history and a folder browser. The constructor
 * pre-fills the interpreter from the first registered local interpreter, then creates the package
 * field with a provider that reads the interpreter field each time it is called. Each directory
 * lookup therefore uses the interpreter selected at that moment, and falls back to one found on
 * PATH. Package directories come from a module search that starts at the project base directory.
 * The candidates are sorted, and the first one becomes the field's initial text.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.SwingHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodeModuleConfigurationView {
  @NotNull
  private final ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterField;
  @NotNull
  private final TextFieldWithHistoryWithBrowseButton myPackageField;

  public NodeModuleConfigurationView(@NotNull Project project,
                                     @NotNull String packageName,
                                     @NotNull final String titlePackageName) {
    myNodeInterpreterField = NodeUIUtil.createNodeInterpreterTextField(project);

    // Maps each registered local interpreter to a File built from its system-dependent path; when
    // none are registered, the field is not pre-filled here.
    List<File> newFiles = ContainerUtil.map(NodeJsLocalInterpreterType.getInstance().getInterpreters(),
                                            interpreter -> new File(interpreter.getInterpreterSystemDependentPath()));
    if (!newFiles.isEmpty()) {
      myNodeInterpreterField.set(newFiles.get(0).getAbsolutePath());
    }
    // The getter reads myNodeInterpreterField when it is called, not when it is created, so the
    // field must already be assigned, as it is just above.
    myPackageField = createPackageField(project, packageName, titlePackageName, new Getter<String>() {
      @Override
      public String get() {
        // The field value is trimmed, and a blank value falls through to the PATH lookup; null is
        // returned when neither gives an interpreter, so detectPackageDirs then searches without
        // node settings.
        String nodeInSettings = myNodeInterpreterField.get().trim();
        if (!StringUtil.isEmptyOrSpaces(nodeInSettings)) {
          return nodeInSettings;
        }
        File interpreterInPath = NodeDetectionUtil.findInterpreterInPath();
        return interpreterInPath == null ? null : interpreterInPath.getAbsolutePath();
      }
    });
  }

  /**
   * The history producer runs detection again every time it is asked, so the list follows later
   * interpreter changes. The initial text comes from a separate detection call made once, when the
   * field is created.
   */
  public static TextFieldWithHistoryWithBrowseButton createPackageField(final Project project,
                                                                        final String packageName,
                                                                        final String titlePackageName,
                                                                        @NotNull final Getter<String> nodePathProvider) {
    TextFieldWithHistoryWithBrowseButton field =
      SwingHelper.createTextFieldWithHistoryWithBrowseButton(project,
                                                             JSBundle.message("linter.configurable.selectPackage.browseDialogTitle",
                                                                              titlePackageName),
                                                             FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                             new NotNullProducer<List<String>>() {
                                                               @Override
                                                               @NotNull
                                                               public List<String> produce() {
                                                                 List<String> dirs =
                                                                   detectPackageDirs(project, packageName, nodePathProvider);
                                                                 // Sorting compares the path strings, for example
                                                                 // "/a/node_modules/x" comes before
                                                                 // "/b/node_modules/x".
                                                                 Collections.sort(dirs);
                                                                 return dirs;
                                                               }
                                                             }
      );
    List<String> dirs = detectPackageDirs(project, packageName, nodePathProvider);
    if (!dirs.isEmpty()) {
      // This uses the same ordering as the history producer, so the preset text matches the first
      // history entry at creation time.
      Collections.sort(dirs);
      ((TextFieldWithHistory)field.getChildComponent()).setText(dirs.get(0));
    }
    return field;
  }

  public ReadonlyFieldWithHistoryWithBrowseButton getNodeInterpreterField() {
    return myNodeInterpreterField;
  }

  public TextFieldWithHistoryWithBrowseButton getPackageField() {
    return myPackageField;
  }

  /**
   * Callers sort the result in place. When no module is found, the shared empty list is returned
   * instead of a new list.
   */
  @NotNull
  public static List<String> detectPackageDirs(Project project,
                                               String packageName,
                                               @NotNull Getter<String> nodePathProvider) {
    List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
    final String nodePathStr = nodePathProvider.get();
    // A null provider result gives null settings, and the search still runs with them.
    NodeSettings nodeSettings =
      nodePathStr == null
      ? null : createNodeSettings(new File(nodePathStr));
    NodeModuleSearchUtil.findModulesWithName(modules, packageName, project.getBaseDir(), nodeSettings, true);
    if (modules.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> dirs = ContainerUtil.newArrayList();
    for (CompletionModuleInfo module : modules) {
      VirtualFile dir = module.getVirtualFile();
      // Only modules whose file resolves to a directory are kept; entries with no VirtualFile, or
      // that point to a plain file, are dropped.
      if (dir != null && dir.isDirectory()) {
        dirs.add(FileUtil.toSystemDependentName(dir.getPath()));
      }
    }
    return dirs;
  }

  /**
   * Prefers the typed path when it exists, is a regular file and is executable; otherwise it
   * applies the same checks to the interpreter found on PATH. It returns null if neither passes,
   * so a typed path that names a directory falls back to PATH.
   */
  private static NodeSettings createNodeSettings(File typedPath) {

    if (typedPath.exists() && typedPath.isFile() && typedPath.canExecute()) {
      return new NodeSettings(typedPath.getAbsolutePath());
    }
    File path = NodeDetectionUtil.findInterpreterInPath();
    if (path != null && path.exists() && path.isFile() && path.canExecute()) {
      return new NodeSettings(path.getAbsolutePath());
    }
    return null;
  }

  /**
   * Widens both fields so that their current text fits.
   */
  public void setPreferredWidthToComponents() {
    myNodeInterpreterField.setPreferredWidthToFitText();
    SwingHelper.setPreferredWidthToFitText(myPackageField);
  }
}
