/*
 * Connects npm scripts in package.json files to the shared build-tool framework: it finds
 * package.json files, parses them into cached script structures, and creates or matches npm run
 * configurations for the scripts a user picks. Detection uses the filename index when indexes are
 * ready and scans content roots in dumb mode. Each parsed structure is cached on its PSI file and
 * rebuilt when that file changes. A preferred package-manager reference, set only while
 * runWithPreferredNpmPackage runs its runnable, affects both configuration matching and setup, so
 * those calls see it only when made from inside that runnable.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.util.NodePackageRef;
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
  private static final NotNullLazyValue<NpmScriptsService> LAZY_INSTANCE = newLazyInstance(NpmScriptsService.class);
  /**
   * Key under which each package.json PSI file keeps its cached parsed script structure.
   */
  private static final Key<CachedValue<NpmScriptsStructure>> STRUCTURE_KEY = Key.create(NpmScriptsService.class.getName());
  /**
   * Null unless a runWithPreferredNpmPackage call is in progress; read by isConfigurationMatched
   * and setupRunConfiguration.
   */
  private NodePackageRef myPreferredNpmPackageRef;

  /**
   * The previous value is saved and put back in finally, so nested calls restore the outer
   * preference, and the preference is cleared even if the runnable throws.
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

  @NotNull
  @Override
  public String getName() {
    return "npm";
  }

  @NotNull
  @Override
  public String getMenuItemDisplayName() {
    return "npm Scripts";
  }

  @NotNull
  @Override
  public String getSearchEverywhereDescription() {
    return "npm script";
  }

  @NotNull
  @Override
  public String getReloadTasksActionName() {
    return "Reload scripts";
  }

  @NotNull
  @Override
  public String getToolWindowSettingsActionName() {
    return "&Edit npm Configurations...";
  }

  @Nullable
  @Override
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
    return new JsbtToolWindowManager(project, "npm", JavaScriptLanguageIcons.BuildTools.Npm.Npm_13,
                                     "reference.tool.window.npm", this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new NpmTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    // Indexes cannot be queried in dumb mode, so this falls back to scanning content roots with no
    // filters, which finds only package.json files sitting directly in a content root.
    if (DumbService.isDumb(project)) {
      return detectAllBuildfilesInContentRoots(project, false, false);
    }
    else {
      List<VirtualFile> packageJsons = ReadAction.compute(() -> {
        // Checked inside the read action, so a project disposed while waiting yields an empty list
        // instead of an index query.
        if (project.isDisposed()) {
          return Collections.emptyList();
        }
        // Library content is excluded from the scope, so package.json files belonging to libraries
        // are not offered as buildfiles.
        GlobalSearchScope scope = JSLibraryUtil.getContentScopeWithoutLibraries(project);
        Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(project, "package.json", scope);
        // Copied into a new ArrayList so the caller gets its own list rather than the collection
        // returned by the index.
        return new ArrayList<>(files);
      });
      return packageJsons;
    }
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                             boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    List<VirtualFile> buildfiles = new SmartList<>();
    // Each content root contributes at most one package.json, the direct child found by
    // PackageJsonUtil.
    JsbtUtil.iterateOverContentRoots(project, webModulesOnly, contentRoot -> {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
      LOG.info("Found package.json in " + contentRoot.getPath() + ": " + packageJson);
      // With filterOutEmptyBuildfiles set, a file whose scripts fail to parse is dropped as well,
      // because hasScripts returns false on a fetch exception.
      if (packageJson != null && (!filterOutEmptyBuildfiles || hasScripts(project, packageJson))) {
        buildfiles.add(packageJson);
      }
    });
    return buildfiles;
  }

  private static boolean hasScripts(@NotNull Project project, @NotNull VirtualFile packageJson) {
    try {
      // Parses directly through NpmScriptsUtil and does not go through the cache that
      // fetchBuildfileStructure uses.
      NpmScriptsStructure structure = NpmScriptsUtil.listTasks(project, packageJson);
      return !structure.getTaskNames()
        .isEmpty();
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
  public NpmScriptsStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile packageJson)
    throws JsbtTaskFetchException {
    // The checks run in order under a read lock: a disposed project or missing PSI file gives a
    // generic error, and an invalid virtual file is reported as a syntax error.
    return ReadAction.compute(() -> {
      if (project.isDisposed()) {
        throw JsbtTaskFetchException.newGenericException(packageJson, project + " is disposed already");
      }
      if (!packageJson.isValid()) {
        throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
      }
      PsiFile psiFile = PsiManager.getInstance(project)
        .findFile(packageJson);
      if (psiFile == null) {
        throw JsbtTaskFetchException.newGenericException(packageJson, "Cannot find PSI file");
      }
      // The cached value depends only on psiFile, so editing package.json triggers a re-parse. A
      // parse failure is cached as an empty structure rather than thrown, so callers see no
      // scripts until the file changes.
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
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return NpmConfigurationType.getInstance();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    if (runConfiguration instanceof NpmRunConfiguration) {
      NpmRunSettings runSettings = ((NpmRunConfiguration)runConfiguration).getRunSettings();
      // Read once into a local so both uses below see the same value.
      NodePackageRef preferredNpmPackageRef = myPreferredNpmPackageRef;
      // When a preference is set, any configuration using a different package-manager reference is
      // rejected before the pattern is examined.
      if (preferredNpmPackageRef != null && !preferredNpmPackageRef.equals(runSettings.getPackageManagerPackageRef())) {
        return false;
      }
      // A settings pattern matches when the command is the same, the script names are the same set
      // in any order, and the package.json paths are equal.
      if (patternObject instanceof NpmRunSettings) {
        NpmRunSettings patternRunSettings = (NpmRunSettings)patternObject;
        return patternRunSettings.getCommand() == runSettings.getCommand()
               && JsbtUtil.equalsOrderless(patternRunSettings.getScriptNames(), runSettings.getScriptNames())
               && patternRunSettings.getPackageJsonSystemIndependentPath()
          .equals(runSettings.getPackageJsonSystemIndependentPath());
      }
      // A task-set pattern matches only RUN_SCRIPT configurations. The buildfile's VirtualFile
      // path is compared with the stored system-independent path.
      if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        return runSettings.getCommand() == NpmCommand.RUN_SCRIPT &&
               JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getScriptNames()) &&
               patternTaskSet.getStructure()
                 .getBuildfile()
                 .getPath()
                 .equals(runSettings.getPackageJsonSystemIndependentPath());
      }
    }
    // Reached for non-npm configurations and for any other pattern type.
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Both casts assume an npm configuration and a task set built from an NpmScriptsStructure; any
    // other types throw ClassCastException here.
    NpmScriptsStructure structure = (NpmScriptsStructure)taskSet.getStructure();
    NpmRunConfiguration npmRunConfiguration = (NpmRunConfiguration)runConfiguration;
    // Starts from the configuration's existing settings and overwrites only the package.json path,
    // the command and the script names, so other settings carry over.
    NpmRunSettings.Builder builder = npmRunConfiguration.getRunSettings()
      .toBuilder()
      .setPackageJsonPath(structure.getBuildfile().getPath())
      .setCommand(NpmCommand.RUN_SCRIPT)
      .setScriptNames(taskSet.getTaskNames());
    NodePackageRef preferredNpmPackageRef = myPreferredNpmPackageRef;
    // Without a preference, the package-manager reference already in the settings is kept.
    if (preferredNpmPackageRef != null) {
      builder.setPackageManagerPackageRef(preferredNpmPackageRef);
    }
    NpmRunSettings merged = builder.build();
    // The merged settings are applied to the configuration through the producer's helper instead
    // of being assigned directly here.
    NpmRunConfigurationProducer.setupConfigurationFromSettings(npmRunConfiguration, merged);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextBuildfile) {
    // Opens the run-configuration editor in place of a separate listing dialog and always reports
    // true.
    editConfigurations(project);
    return true;
  }
}
