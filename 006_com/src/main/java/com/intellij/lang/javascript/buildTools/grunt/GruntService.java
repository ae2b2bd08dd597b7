/*
 * Connects Grunt to the shared JavaScript build-tool framework by answering its questions about
 * Gruntfiles, tool window, task tree and run configurations. A Gruntfile is any file named
 * "Gruntfile" with a coffee or js extension, and detection and matching all go through JsbtUtil
 * with those names. Task listing reads the project's template Grunt run settings for interpreter,
 * Node options and environment, and the stored grunt-cli package for the file. Those are the same
 * values the task-listing settings dialog edits, so saving that dialog changes how later
 * structures are fetched. Run configurations are matched to or filled from a task set by task
 * names plus Gruntfile path.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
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
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntService extends JsbtService {
  private static final Logger LOG = Logger.getInstance(GruntService.class);

  private static final String GRUNTFILE_NAME_WITHOUT_EXT = "Gruntfile";
  /**
   * Extension list shared by detection and isBuildfile, so a file is only recognised as a
   * Gruntfile if it ends in one of these.
   */
  private static final String[] KNOWN_EXTENSIONS = {"coffee", "js"};

  /**
   * Created on first getInstance call and reused afterwards.
   */
  private static final NotNullLazyValue<GruntService> LAZY_INSTANCE = newLazyInstance(GruntService.class);

  @NotNull
  public static GruntService getInstance() {
    return LAZY_INSTANCE.getValue();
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
  public JsbtFileManager getFileManager(@NotNull Project project) {
    return GruntfileManager.getInstance(project);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    return new JsbtToolWindowManager(
      project,
      "Grunt ",
      JavaScriptLanguageIcons.BuildTools.Grunt.Grunt_toolwindow,
      "reference.tool.window.grunt",
      this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new GruntTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    // The base name is passed both as the common name and as the single accepted file name,
    // together with the known extensions.
    return JsbtUtil.detectAllBuildfiles(project, GRUNTFILE_NAME_WITHOUT_EXT, new String[]{GRUNTFILE_NAME_WITHOUT_EXT}, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                             boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    // Always passes false for the last argument, so filterOutEmptyBuildfiles has no effect on the
    // result here.
    return JsbtUtil.detectAllBuildfilesInContentRoots(project, webModulesOnly, GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, false);
  }

  @Override
  public String getBuildfileCommonName() {
    return GRUNTFILE_NAME_WITHOUT_EXT;
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    return JsbtUtil.isFilenameMatched(file.getNameSequence(), GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GruntfileStructure(buildfile);
  }

  @NotNull
  @Override
  public GruntfileStructure fetchBuildfileStructure(@NotNull Project project,
                                                    @NotNull VirtualFile gruntfile)
    throws JsbtTaskFetchException {

    // Task listing uses the project's template run settings rather than any single run
    // configuration, so the interpreter, Node options and environment are those set in the
    // task-listing settings dialog.
    GruntRunSettings runSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    NodeJsInterpreter nodeInterpreter = runSettings.getInterpreterRef().resolve(project);

    // The grunt-cli package is looked up per Gruntfile with the resolved interpreter, which may be
    // null if the template reference does not resolve.
    GruntNonSharedSettings nonSharedSettings = GruntUtil.getGruntPackage(project, nodeInterpreter, gruntfile);
    try {
      return GruntTaskStructureUtil.fetchStructure(project,
                                                   nodeInterpreter,
                                                   runSettings.getNodeOptions(),
                                                   nonSharedSettings.getGruntCliPackage(),
                                                   gruntfile, runSettings.getEnvData());
    }
    catch (JsbtTaskFetchException e) {
      // The failure is logged at info level and rethrown unchanged, so callers still receive the
      // original exception.
      String failureDescr = e.getDescription();
      LOG.info(failureDescr);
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
    // Only a Grunt run configuration compared against a task set can match; every other
    // combination falls through to false.
    if (runConfiguration instanceof GruntRunConfiguration) {
      GruntRunSettings runSettings = ((GruntRunConfiguration)runConfiguration).getRunSettings();
      if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet taskSet = (JsbtTaskSet)patternObject;
        // Task names must agree according to JsbtUtil.equalsOrderless before paths are compared.
        if (JsbtUtil.equalsOrderless(runSettings.getTasks(), taskSet.getTaskNames())) {
          String structureFilePath = taskSet.getStructure().getBuildfile().getPath();
          // The stored path is normalised to forward slashes first because VirtualFile paths use
          // '/', so "C:\proj\Gruntfile.js" still matches "C:/proj/Gruntfile.js".
          return structureFilePath.equals(FileUtil.toSystemIndependentName(runSettings.getGruntfilePath()));
        }
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Both casts assume the task set came from a Gruntfile structure and the configuration is a
    // Grunt one; anything else throws ClassCastException.
    GruntfileStructure structure = (GruntfileStructure)taskSet.getStructure();
    GruntRunConfiguration grc = (GruntRunConfiguration)runConfiguration;
    // The builder starts from the configuration's current settings, so only the Gruntfile path and
    // task list are replaced and everything else is kept.
    GruntRunSettings settings = new GruntRunSettings.Builder(grc.getRunSettings())
      .setGruntfilePath(structure.getBuildfile().getPath())
      .setTasks(taskSet.getTaskNames())
      .build();
    GruntRunConfigurationProducer.setupConfigurationFromSettings(grc, settings);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    DialogWrapper dialog = new GruntTaskListingSettingsDialog(project, contextGruntfile);
    // Returns true only when the user closes the dialog with OK, which is also when the settings
    // are saved.
    return dialog.showAndGet();
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(@NotNull Project project, boolean webModulesOnly) {
    // Reuses full detection and takes its first element, giving null when no Gruntfile is found.
    List<VirtualFile> gruntfiles = detectAllBuildfilesInContentRoots(project, webModulesOnly);
    return ContainerUtil.getFirstItem(gruntfiles);
  }
}
