/*
 * Connects package.json scripts to the shared build-tool framework. It supplies the labels, icons,
 * tool window and task tree for npm, finds package.json files in a project, reads their scripts
 * into a structure cached per PSI file, and matches or fills in npm run configurations. Detection
 * uses the filename index when indexes are ready and falls back to scanning content roots in dumb
 * mode. A preferred package manager reference, set only while runWithPreferredNpmPackage runs,
 * narrows which configurations match and is written into configurations set up during that window.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.SmartList;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScriptsService extends JsbtService {
  private static final Logger LOG = Logger.getInstance(PackageJsonBuildFileManager.class);

  /**
   * Single shared service instance, created on the first getInstance call.
   */
  private static final NotNullLazyValue<NpmScriptsService> LAZY_INSTANCE = JsbtService.newLazyInstance(NpmScriptsService.class);

  /**
   * Key under which each package.json PSI file keeps its cached script structure; deriving it from
   * the class name keeps it distinct from other cached values on the same file.
   */
  private static final Key<CachedValue<NpmScriptsStructure>> STRUCTURE_KEY
    = Key.create(NpmScriptsService.class.getName());

  /**
   * Null except while runWithPreferredNpmPackage is running; isConfigurationMatched and
   * setupRunConfiguration read it.
   */
  private NodePackageRef myPreferredNpmPackageRef;

  /**
   * Installs the preferred reference for the duration of the runnable and restores the saved value
   * in finally, so an exception can't leave the override in place and nested calls unwind in
   * order: with an outer call for A and an inner one for B, the field holds B inside, A after the
   * inner call and null after the outer one.
   */
  public void runWithPreferredNpmPackage(@NotNull NodePackageRef preferredNpmPackageRef, @NotNull Runnable runnable) {
    NodePackageRef prevPreferredNpmPackage = myPreferredNpmPackageRef;
    myPreferredNpmPackageRef = preferredNpmPackageRef;
    try {
      runnable.run();
    }
    finally {
      myPreferredNpmPackageRef = prevPreferredNpmPackage;
    }
  }

  @NotNull
  public static NpmScriptsService getInstance() {
    return LAZY_INSTANCE.getValue();
  }

  @Override
  @NotNull
  public String getName() {
    return "npm";
  }

  @NotNull
  @Override
  public String getShowTasksActionName() {
    return JavaScriptBundle.message("buildTools.JsbtShowTasksAction.npm.text");
  }

  @NotNull
  @Override
  public String getSearchEverywhereDescription(@NotNull String taskName) {
    return JavaScriptBundle.message("buildTools.searchEverywhere.npm.text", taskName);
  }

  @NotNull
  @Override
  public String getReloadTasksActionName() {
    return JavaScriptBundle.message("buildTools.JsbtReloadTasksAction.npm.text");
  }

  @NotNull
  @Override
  public String getToolWindowSettingsActionName() {
    return JavaScriptBundle.message("buildTools.ShowSettingsAction.npm.text");
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Npm.Npm_16;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager(@NotNull Project project) {
    return PackageJsonBuildFileManager.getInstance(project);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    return new JsbtToolWindowManager(project, "npm", JavaScriptLanguageIcons.BuildTools.Npm.Npm_13, "reference.tool.window.npm",
                                     this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new NpmTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    // In dumb mode the filename index can't be queried, so only a package.json sitting directly in
    // each content root is found; nested ones are missed until indexing ends.
    if (DumbService.isDumb(project)) {
      return detectAllBuildfilesInContentRoots(project, false, false);
    }

    // Index access needs a read action, and the project may have been disposed before it starts,
    // hence the check inside it.
    return ReadAction.compute(() -> {
      if (project.isDisposed()) {
        return Collections.emptyList();
      }
      // The search scope leaves out library files, so package.json files under library roots
      // aren't reported.
      GlobalSearchScope scope = JSLibraryUtil.getContentScopeWithoutLibraries(project);
      Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(project, "package.json", scope);
      // Copied into a new list so the caller gets its own list rather than the index's collection.
      return new ArrayList<>(files);
    });
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                             boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    List<VirtualFile> buildfiles = new SmartList<>();
    // Visits each content root, restricted to web modules when webModulesOnly is set; each root is
    // logged whether or not a package.json was found there.
    JsbtUtil.iterateOverContentRoots(project, webModulesOnly, (contentRoot) -> {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
      LOG.info("Found package.json in " + contentRoot.getPath() + ": " + packageJson);
      // With the filter on, a file is kept only if it has at least one script; a file whose
      // scripts can't be read counts as having none.
      if (packageJson != null && (!filterOutEmptyBuildfiles || hasScripts(project, packageJson))) {
        buildfiles.add(packageJson);
      }
    });
    return buildfiles;
  }

  /**
   * Parses through NpmScriptsUtil directly instead of the cached fetchBuildfileStructure path, and
   * maps a fetch failure to false.
   */
  private static boolean hasScripts(@NotNull Project project, @NotNull VirtualFile packageJson) {
    try {
      NpmScriptsStructure structure = NpmScriptsUtil.listTasks(project, packageJson);
      return !structure.getTaskNames().isEmpty();
    }
    catch (JsbtTaskFetchException e) {
      return false;
    }
  }

  @Override
  public String getBuildfileCommonName() {
    return "package.json";
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    return PackageJsonUtil.isPackageJsonFile(file);
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new NpmScriptsStructure(buildfile);
  }

  @NotNull
  @Override
  public NpmScriptsStructure fetchBuildfileStructure(@NotNull Project project,
                                                     @NotNull VirtualFile packageJson)
    throws JsbtTaskFetchException {
    // Every check runs inside the read action so the file and project state can't change between
    // the checks and the PSI lookup; a file that is no longer valid is reported as a syntax error.
    NpmScriptsStructure structure = ReadAction.compute(() -> {
      if (project.isDisposed()) throw JsbtTaskFetchException.newGenericException(packageJson, project + " is disposed already");
      if (!packageJson.isValid()) throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
      PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);
      if (psiFile == null) throw JsbtTaskFetchException.newGenericException(packageJson, "Cannot find PSI file");
      // Parsing happens only on a cache miss; the result depends on the PSI file, so editing
      // package.json makes the next call parse again.
      return CachedValuesManager.getCachedValue(psiFile, STRUCTURE_KEY, () -> {
        NpmScriptsStructure value;
        try {
          value = NpmScriptsUtil.listTasks(project, packageJson);
        }
        catch (JsbtTaskFetchException ignored) {
          value = new NpmScriptsStructure(packageJson);
        }
        return CachedValueProvider.Result.create(value, psiFile);
      });
    });
    return structure;
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return NpmConfigurationType.getInstance();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    // Only npm run configurations can match; every other type falls through to false.
    if (runConfiguration instanceof NpmRunConfiguration) {
      NpmRunSettings runSettings = ((NpmRunConfiguration)runConfiguration).getRunSettings();
      NodePackageRef preferredNpmPackageRef = myPreferredNpmPackageRef;
      // While a preferred package manager is set, configurations using a different one never
      // match, whatever the pattern.
      if (preferredNpmPackageRef != null && !preferredNpmPackageRef.equals(runSettings.getPackageManagerPackageRef())) return false;
      if (patternObject instanceof NpmRunSettings) {
        NpmRunSettings patternRunSettings = (NpmRunSettings)patternObject;
        // Command, script names and package.json path must all agree; names are compared without
        // regard to order, so ["build","test"] matches ["test","build"].
        return patternRunSettings.getCommand() == runSettings.getCommand() &&
               JsbtUtil.equalsOrderless(patternRunSettings.getScriptNames(), runSettings.getScriptNames()) &&
               patternRunSettings.getPackageJsonSystemIndependentPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
      if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        // A task set only matches a run-script configuration whose scripts and package.json path
        // equal the set's task names and the path of the structure's build file.
        return runSettings.getCommand() == NpmCommand.RUN_SCRIPT &&
               JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getScriptNames()) &&
               patternTaskSet.getStructure().getBuildfile().getPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Expects a task set built from an NpmScriptsStructure and an npm run configuration; other
    // types fail at these casts.
    NpmScriptsStructure structure = (NpmScriptsStructure)taskSet.getStructure();
    NpmRunConfiguration npmRunConfiguration = (NpmRunConfiguration)runConfiguration;
    // Starting from the configuration's current settings keeps every field not overwritten here,
    // such as the package manager when no preferred one is set.
    NpmRunSettings.Builder builder = npmRunConfiguration.getRunSettings().toBuilder()
      .setPackageJsonPath(structure.getBuildfile().getPath())
      .setCommand(NpmCommand.RUN_SCRIPT)
      .setScriptNames(taskSet.getTaskNames());
    NodePackageRef preferredNpmPackageRef = myPreferredNpmPackageRef;
    // The package manager is replaced only while a preferred reference is active.
    if (preferredNpmPackageRef != null) builder.setPackageManagerPackageRef(preferredNpmPackageRef);
    NpmRunSettings merged = builder.build();
    NpmRunConfigurationProducer.setupConfigurationFromSettings(npmRunConfiguration, merged);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextBuildfile) {
    // Script listing has no separate settings dialog; the run configuration editor is opened
    // instead, and true is returned unconditionally.
    editConfigurations(project);
    return true;
  }
}
