/*
 * Per-project service that connects the scripts in package.json files to a shared build-tool
 * framework. It finds package.json files, turns their scripts into a structure cached on each
 * file's PSI, and creates or matches npm run configurations for chosen scripts. When indexes are
 * ready, detection uses the filename index; in dumb mode it falls back to a content-root scan. One
 * application-level companion object holds a preferred package-manager reference.
 * runWithPreferredNpmPackage sets it only while a callback runs, and both run-configuration
 * matching and setup honor it while it is set.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.base.JsbtApplicationService;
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
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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

@Service
public final class NpmScriptsService extends JsbtService {

  /**
   * One instance is shared by every project, so a preferred package reference set through it
   * applies to all project services at once.
   */
  public static final NpmScriptsApplicationService APPLICATION_SERVICE =
    new NpmScriptsApplicationService();

  private static final Logger LOG = Logger.getInstance(PackageJsonBuildFileManager.class);

  public static @NotNull NpmScriptsService getInstance(@NotNull Project project) {
    // Delegates to the application service, which looks the service up through ServiceManager and
    // asserts it is non-null.
    return APPLICATION_SERVICE.getProjectService(project);
  }

  /**
   * Key under which the parsed script structure is cached on the package.json PSI file in
   * fetchBuildfileStructure.
   */
  private static final Key<CachedValue<NpmScriptsStructure>> STRUCTURE_KEY = Key.create(NpmScriptsService.class.getName());

  public NpmScriptsService(@NotNull Project project) {
    super(project);
  }

  @Override
  public @NotNull JsbtApplicationService getApplicationService() {
    return APPLICATION_SERVICE;
  }

  @Override
  public @NotNull JsbtFileManager getFileManager() {
    return PackageJsonBuildFileManager.getInstance(myProject);
  }

  @Override
  protected @NotNull JsbtToolWindowManager createToolWindowManager() {
    // Tool window registered under the id "npm" with the 13px npm icon, with this service passed
    // as its owner.
    return new JsbtToolWindowManager(myProject,
                                     "npm", JavaScriptLanguageIcons.BuildTools.Npm.Npm_13,
                                     "reference.tool.window.npm", this);
  }

  @Override
  public @NotNull JsbtTaskTreeView createTaskTreeView(@Nullable String layoutPlace) {
    return new NpmTaskTreeView(this, myProject, layoutPlace);
  }

  @Override
  public @NotNull List<VirtualFile> detectAllBuildfiles() {
    // Indexes cannot be queried while the project is indexing, so fall back to the content-root
    // scan, without the web-module or empty-script filters.
    if (DumbService.isDumb(myProject)) {
      return detectAllBuildfilesInContentRoots(false, false);
    }
    // Index access needs a read action; a project disposed in the meantime yields an empty list
    // rather than an exception.
    List<VirtualFile> rv = ReadAction.compute(() -> {
      if (myProject.isDisposed()) return Collections.emptyList();
      GlobalSearchScope scopeWithoutLibraries = JSLibraryUtil.getContentScopeWithoutLibraries(myProject);
      // The search scope leaves out library content, so only package.json files in the project's
      // own content are returned.
      Collection<VirtualFile> packageJsons = FilenameIndex.getVirtualFilesByName(myProject, "package.json", scopeWithoutLibraries);
      return new ArrayList<>(packageJsons);
    });
    assert rv != null;
    return rv;
  }

  @Override
  public @NotNull List<VirtualFile> detectAllBuildfilesInContentRoots(boolean webModulesOnly, final boolean filterOutEmptyBuildfiles) {
    final List<VirtualFile> buildfiles = new SmartList<>();
    JsbtUtil.iterateOverContentRoots(myProject, webModulesOnly, contentRoot -> {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
      LOG.info("Found package.json in " + contentRoot.getPath() + ": " + packageJson);
      // Content roots without a package.json are skipped; when filtering, files with no scripts or
      // that fail to parse are dropped too.
      if (packageJson != null && (!filterOutEmptyBuildfiles || hasScripts(myProject, packageJson))) {
        buildfiles.add(packageJson);
      }
    });
    return buildfiles;
  }

  /**
   * True only when parsing succeeds and yields at least one script name; a fetch exception counts
   * as having no scripts.
   */
  private static boolean hasScripts(@NotNull Project project, @NotNull VirtualFile packageJson) {
    try {
      final NpmScriptsStructure structure = NpmScriptsUtil.listTasks(project, packageJson);
      return !structure.getTaskNames().isEmpty();
    }
    catch (JsbtTaskFetchException e) {
      return false;
    }
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    return PackageJsonUtil.isPackageJsonFile(file);
  }

  @Override
  public @NotNull JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new NpmScriptsStructure(buildfile);
  }

  @Override
  public @NotNull NpmScriptsStructure fetchBuildfileStructure(@NotNull VirtualFile packageJson) throws JsbtTaskFetchException {
    final NpmScriptsStructure structure = ReadAction.compute(() -> {
      if (myProject.isDisposed()) throw JsbtTaskFetchException.newGenericException(packageJson, myProject + " is disposed already");

      if (!packageJson.isValid()) throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
      PsiFile psiFile = PsiManager.getInstance(myProject).findFile(packageJson);
      if (psiFile == null) {
        throw JsbtTaskFetchException.newGenericException(packageJson, "Cannot find PSI file");
      }
      return CachedValuesManager.getCachedValue(psiFile, STRUCTURE_KEY, () -> {
        NpmScriptsStructure npmStruct;
        try {
          npmStruct = NpmScriptsUtil.listTasks(myProject, packageJson);
        }
        catch (JsbtTaskFetchException e) {
          npmStruct = new NpmScriptsStructure(packageJson);
        }
        // The PSI file is the only dependency, so any edit to package.json invalidates the cached
        // structure.
        return CachedValueProvider.Result.create(npmStruct, psiFile);
      });
    });
    assert structure != null;
    return structure;
  }

  @Override
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    return NpmConfigurationType.getInstance();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    if (runConfiguration instanceof NpmRunConfiguration) {
      NpmRunSettings runSettings = ((NpmRunConfiguration)runConfiguration).getRunSettings();
      NodePackageRef preferredNpmPackageRef = APPLICATION_SERVICE.myPreferredNpmPackageRef;
      if (preferredNpmPackageRef != null &&
          !preferredNpmPackageRef.equals(runSettings.getPackageManagerPackageRef())) {
        return false;
      }
      if (patternObject instanceof NpmRunSettings) {
        NpmRunSettings patternRunSettings = (NpmRunSettings)patternObject;
        // A settings pattern must agree on command, script names (in any order) and package.json
        // path.
        return patternRunSettings.getCommand() == runSettings.getCommand()
               && JsbtUtil.equalsOrderless(patternRunSettings.getScriptNames(), runSettings.getScriptNames())
               && patternRunSettings.getPackageJsonSystemIndependentPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
      else if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        // A task-set pattern only matches run-script configurations; the buildfile's path uses
        // forward slashes, so it can be compared directly with the stored system-independent path.
        return runSettings.getCommand() == NpmCommand.RUN_SCRIPT
               && JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getScriptNames())
               && patternTaskSet.getStructure().getBuildfile().getPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // The casts assume the task set came from this service and the configuration is an npm one;
    // anything else throws ClassCastException.
    NpmScriptsStructure structure = (NpmScriptsStructure)taskSet.getStructure();
    NpmRunConfiguration configuration = (NpmRunConfiguration)runConfiguration;

    // Starting from the existing settings through toBuilder keeps their other fields and replaces
    // only path, command and scripts.
    NpmRunSettings.Builder rsBuilder = configuration.getRunSettings().toBuilder()
      .setPackageJsonPath(structure.getBuildfile().getPath())
      .setCommand(NpmCommand.RUN_SCRIPT)
      .setScriptNames(taskSet.getTaskNames());

    NodePackageRef preferredNpmPackageRef = APPLICATION_SERVICE.myPreferredNpmPackageRef;
    // The package manager is overridden only inside runWithPreferredNpmPackage; otherwise the
    // configuration keeps the one it had.
    if (preferredNpmPackageRef != null) {
      rsBuilder.setPackageManagerPackageRef(preferredNpmPackageRef);
    }

    final NpmRunSettings runSettings = rsBuilder.build();
    NpmRunConfigurationProducer.setupConfigurationFromSettings(configuration, runSettings);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@Nullable VirtualFile contextBuildfile) {
    // npm has no dedicated listing settings dialog, so the run configuration editor is opened and
    // true is returned.
    editConfigurations();
    return true;
  }

  public static final class NpmScriptsApplicationService extends JsbtApplicationService {

    /**
     * Null except while runWithPreferredNpmPackage is running its callback.
     */
    private NodePackageRef myPreferredNpmPackageRef;

    /**
     * Private, so APPLICATION_SERVICE is the only instance.
     */
    private NpmScriptsApplicationService() {
      super();
    }

    @Override
    public @NotNull NpmScriptsService getProjectService(@NotNull Project project) {
      NpmScriptsService service = ServiceManager.getService(project, NpmScriptsService.class);
      assert service != null;
      return service;
    }

    public void runWithPreferredNpmPackage(@NotNull NodePackageRef preferredNpmPackageRef, @NotNull Runnable runnable) {
      // The previous value is restored in finally, so nested calls unwind correctly and an
      // exception does not leave the reference set. Example: outer call with A, inner with B;
      // inside the inner call B is used, after it A again, and after the outer call null.
      NodePackageRef prevPreferredNpmPackage = myPreferredNpmPackageRef;
      myPreferredNpmPackageRef = preferredNpmPackageRef;
      try {
        runnable.run();
      }
      finally {
        myPreferredNpmPackageRef = prevPreferredNpmPackage;
      }
    }

    @Override
    public @NotNull String getName() {
      // A fixed identifier, unlike the localized bundle messages returned by the UI text methods
      // below.
      return "npm";
    }

    @Override
    public @NotNull String getShowTasksActionName() {
      return JavaScriptBundle.message("buildTools.JsbtShowTasksAction.npm.text");
    }

    @Override
    public @NotNull String getSearchEverywhereDescription(@NotNull String taskName) {
      // The task name is passed as the message argument and placed into the localized description.
      return JavaScriptBundle.message("buildTools.searchEverywhere.npm.text", taskName);
    }

    @Override
    public @NotNull String getReloadTasksActionName() {
      return JavaScriptBundle.message("buildTools.JsbtReloadTasksAction.npm.text");
    }

    @Override
    public @NotNull String getToolWindowSettingsActionName() {
      return JavaScriptBundle.message("buildTools.ShowSettingsAction.npm.text");
    }

    @Override
    public @Nullable Icon getIcon() {
      return JavaScriptLanguageIcons.BuildTools.Npm.Npm_16;
    }

    @Override
    public @NotNull String getBuildfileCommonName() {
      return "package.json";
    }
  }
}
