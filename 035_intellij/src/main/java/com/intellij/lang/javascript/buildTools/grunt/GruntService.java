/*
 * Project-level service that plugs Grunt into the shared JavaScript build-tool framework. It finds
 * Gruntfiles by base name and extension, asks Node.js to list their tasks, and maps task sets to
 * and from Grunt run configurations. One static application-level object is the entry point: it
 * hands out the per-project instance through the service manager, and each instance refers back to
 * it. Listing tasks reads the template run settings for interpreter, Node options and environment
 * before calling the structure fetcher. Matching and setup of run configurations both work on the
 * same two values, the Gruntfile path and the task list.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.buildTools.base.JsbtApplicationService;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntConfigurationType;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class GruntService extends JsbtService {

  private static final Logger LOG = Logger.getInstance(GruntService.class);
  private static final String GRUNTFILE_NAME_WITHOUT_EXT = "Gruntfile";
  /**
   * Extensions passed along with the base name to every detection and file-name check in this
   * class.
   */
  private static final String[] KNOWN_EXTENSIONS = new String[]{"coffee", "js"};

  /**
   * Created once when the class loads; getInstance, getApplicationService and the Run Anything
   * provider all go through it.
   */
  public static final GruntApplicationService APPLICATION_SERVICE = new GruntApplicationService();

  public GruntService(@NotNull Project project) {
    super(project);
  }

  @NotNull
  public static GruntService getInstance(@NotNull Project project) {
    // Delegates to the application object, which asks the service manager for this project's
    // instance.
    return APPLICATION_SERVICE.getProjectService(project);
  }

  @Override
  @NotNull
  public JsbtApplicationService getApplicationService() {
    return APPLICATION_SERVICE;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager() {
    return GruntfileManager.getInstance(myProject);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager() {
    return new JsbtToolWindowManager(myProject, "Grunt ", JavaScriptLanguageIcons.BuildTools.Grunt.Grunt_toolwindow,
                                     "reference.tool.window.grunt", this);
  }

  @Override
  @NotNull
  public JsbtTaskTreeView createTaskTreeView(@Nullable String layoutPlace) {
    return new GruntTaskTreeView(this, myProject, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles() {
    // The base name is passed both as the name to look for and as the only entry of the name
    // array, together with the known extensions.
    return JsbtUtil.detectAllBuildfiles(myProject, GRUNTFILE_NAME_WITHOUT_EXT, new String[]{GRUNTFILE_NAME_WITHOUT_EXT}, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(boolean webModulesOnly, boolean filterOutEmptyBuildfiles) {
    return JsbtUtil.detectAllBuildfilesInContentRoots(myProject, webModulesOnly, GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, false);
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    // Checks only the file name, without reading the file's contents.
    return JsbtUtil.isFilenameMatched(file.getNameSequence(), GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GruntfileStructure(buildfile);
  }

  @Override
  @NotNull
  public GruntfileStructure fetchBuildfileStructure(@NotNull VirtualFile gruntfile) throws JsbtTaskFetchException {
    // Interpreter, Node options and environment for task listing all come from these template
    // settings rather than from any particular run configuration.
    GruntRunSettings settings = GruntRunConfiguration.getTemplateRunSettings(myProject);
    NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(myProject);
    // Resolves the grunt-cli package for this interpreter and Gruntfile, which is handed to the
    // structure fetcher below.
    GruntNonSharedSettings gruntNonSharedSettings = GruntUtil.getGruntPackage(myProject, interpreter, gruntfile);
    try {
      return GruntTaskStructureUtil
        .fetchStructure(myProject, interpreter, settings.getNodeOptions(), gruntNonSharedSettings.getGruntCliPackage(),
                        gruntfile, settings.getEnvData());
    }
    catch (JsbtTaskFetchException e) {
      // The description is logged at info level and the same exception is rethrown, so callers
      // still see the failure.
      LOG.info(e.getDescription());
      throw e;
    }
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return GruntConfigurationType.getInstance();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    // Only a Grunt run configuration compared with a task set can match; every other pairing falls
    // through to false.
    if (runConfiguration instanceof GruntRunConfiguration) {
      GruntRunSettings runSettings = ((GruntRunConfiguration)runConfiguration).getRunSettings();
      if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet taskSet = (JsbtTaskSet)patternObject;
        // Task lists must hold the same names in any order, e.g. [build, test] matches [test,
        // build]; only then are Gruntfile paths compared.
        if (JsbtUtil.equalsOrderless(runSettings.getTasks(), taskSet.getTaskNames())) {
          String buildfileSystemIndependentPath = taskSet.getStructure().getBuildfile().getPath();
          // The stored path is converted to forward slashes first, because the virtual file path
          // it is compared with is system-independent.
          return buildfileSystemIndependentPath.equals(FileUtil.toSystemIndependentName(runSettings.getGruntfilePath()));
        }
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Both casts assume a Grunt task set and a Grunt run configuration; anything else throws
    // ClassCastException.
    GruntfileStructure structure = (GruntfileStructure)taskSet.getStructure();
    GruntRunConfiguration gruntRc = (GruntRunConfiguration)runConfiguration;
    // The builder starts from the configuration's current settings and replaces only the Gruntfile
    // path and the task list.
    GruntRunSettings settings =
      new GruntRunSettings.Builder(gruntRc.getRunSettings()).setGruntfilePath(structure.getBuildfile().getPath())
        .setTasks(taskSet.getTaskNames()).build();
    GruntRunConfigurationProducer.setupConfigurationFromSettings(gruntRc, settings);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@Nullable VirtualFile contextGruntfile) {
    // Returns true only when the dialog is closed with OK.
    return new GruntTaskListingSettingsDialog(myProject, contextGruntfile).showAndGet();
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(boolean webModulesOnly) {
    // Uses the base class's single-argument detection and returns its first result, or null when
    // nothing was found.
    List<VirtualFile> allDetected = detectAllBuildfilesInContentRoots(webModulesOnly);
    return ContainerUtil.getFirstItem(allDetected);
  }

  /**
   * Application-level counterpart that names the tool, supplies its icon and common buildfile
   * name, and resolves the per-project GruntService.
   */
  public static final class GruntApplicationService extends JsbtApplicationService {
    /**
     * Private, so APPLICATION_SERVICE stays the only instance.
     */
    private GruntApplicationService() {
    }

    @NotNull
    @Override
    public GruntService getProjectService(@NotNull Project project) {
      // Looks up the project service registered through the @Service annotation on GruntService.
      return ServiceManager.getService(project, GruntService.class);
    }

    @NotNull
    @Override
    public String getName() {
      return "Grunt";
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return JavaScriptLanguageIcons.BuildTools.Grunt.Grunt;
    }

    @NotNull
    @Override
    public String getBuildfileCommonName() {
      return GRUNTFILE_NAME_WITHOUT_EXT;
    }
  }
}
