/*
 * Offers to add an installed module that no package.json lists. applyFix lets the user pick a
 * package.json when there are several. record then works out the version range from the installed
 * package and, in one write command, adds the module under the chosen section, creating the
 * section first when it is missing. Nothing is written when the module has no name, when no file
 * comes back, or when the file's top-level value is not a JSON object.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.text.SemVer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records a module that is installed but listed in no package.json into one of the given package.json files (asked
 * for when there are several): under "dependencies", or "devDependencies" for a dev fix, with "^" and the version of
 * the module's package.json in the node_modules folder the inspection found; "*" when that folder is unknown (several
 * installations) or gives no version.
 */
public class RecordModuleIntoPackageJsonQuickFix implements LocalQuickFix {
  private final InstallNodeModuleQuickFix.ModuleElement myModule;
  private final List<VirtualFile> myPackageJsonFiles;
  private final boolean myDev;
  /**
   * The folder where the installed module is looked up; null makes getVersionRange answer "*".
   */
  private final @Nullable VirtualFile myNodeModules;

  public RecordModuleIntoPackageJsonQuickFix(@NotNull InstallNodeModuleQuickFix.ModuleElement module,
                                             @NotNull Collection<VirtualFile> packageJsonFiles,
                                             boolean dev,
                                             @Nullable VirtualFile nodeModules) {
    myModule = module;
    // Copied into a list, so later changes to the caller's collection leave the fix unchanged.
    myPackageJsonFiles = new ArrayList<>(packageJsonFiles);
    myDev = dev;
    myNodeModules = nodeModules;
  }

  private @NotNull String getSection() {
    return myDev ? PackageJsonUtil.DEV_DEPENDENCIES : PackageJsonUtil.DEPENDENCIES;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return JavaScriptBundle.message("node.js.quickfix.record.into.package.json.text", myModule.getModuleName(), getSection());
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JavaScriptBundle.message("node.js.quickfix.record.into.package.json.family.name");
  }

  @Override
  public boolean startInWriteAction() {
    // False because applyFix may open a popup first; record opens its own write command once a
    // file is chosen.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    String moduleName = myModule.getModuleName();
    // Without a name there is no key to write, so nothing happens.
    if (moduleName == null) return;
    InstallNodeModuleQuickFix.showSelectPackagePopupIfRequired(project, myPackageJsonFiles, packageJson -> {
      // A null file ends the fix without writing.
      if (packageJson != null) record(project, packageJson, moduleName);
    });
  }

  /** The version range to record: "^" and the installed version, or "*" when none is known. */
  @NotNull
  private String getVersionRange(@NotNull String moduleName) {
    // Example: module lodash and folder /p/node_modules look up
    // /p/node_modules/lodash/package.json; a version 4.17.21 there gives "^4.17.21", and no such
    // file gives "*".
    VirtualFile installed = myNodeModules == null ? null : myNodeModules.findFileByRelativePath(moduleName + "/" + PackageJsonUtil.FILE_NAME);
    SemVer version = installed == null ? null : PackageJsonData.getOrCreate(installed).getVersion();
    return version == null ? "*" : "^" + version.getRawVersion();
  }

  private void record(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull String moduleName) {
    // Computed before the write command starts, so the installed package.json is read outside it.
    String range = getVersionRange(moduleName);
    WriteCommandAction.runWriteCommandAction(project, () -> {
      PsiFile file = PsiManager.getInstance(project).findFile(packageJson);
      // A file that is not JSON, or whose top level is an array or a plain value, is left
      // untouched.
      if (!(file instanceof JsonFile) || !(((JsonFile)file).getTopLevelValue() instanceof JsonObject)) return;
      JsonObject root = (JsonObject)((JsonFile)file).getTopLevelValue();
      JsonElementGenerator generator = new JsonElementGenerator(project);
      if (root.findProperty(getSection()) == null) {
        // Adds an empty object for the missing section, so the lookup below finds it.
        JsonPsiUtil.addProperty(root, generator.createProperty(getSection(), "{}"), false);
      }
      JsonProperty section = root.findProperty(getSection());
      // If the section exists but is not an object, as in "dependencies": [], the module is not
      // added.
      if (section != null && section.getValue() instanceof JsonObject) {
        // The range becomes a quoted JSON string value, as in "lodash": "^4.17.21".
        JsonPsiUtil.addProperty((JsonObject)section.getValue(), generator.createProperty(moduleName, "\"" + range + "\""), false);
      }
    });
  }
}
