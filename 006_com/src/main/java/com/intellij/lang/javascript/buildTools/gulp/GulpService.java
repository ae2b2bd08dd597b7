/*
 * Plugs Gulp into the shared JavaScript build-tool framework by supplying its name, icons, tool
 * window, task tree view, file manager and run configuration factory. A buildfile is either a file
 * whose name JsbtUtil matches against "Gulpfile" and a known extension, or an index file inside a
 * directory named gulpfile plus a known extension, such as gulpfile.js/index.js. Both detection
 * methods gather these two kinds, task structures are fetched through GulpTaskListFetchUtil, and
 * Gulp run configurations are matched against and filled from a buildfile path and a list of task
 * names.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpConfigurationType;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpService extends JsbtService {
  private static final String GULPFILE_NAME_WITHOUT_EXT = "Gulpfile";
  /**
   * Lowercased names; only index 0, "gulpfile", is used in strict directory matching, and that
   * comparison uses equals, so a directory named Gulpfile.js is not accepted.
   */
  private static final String[] FILENAMES_WITHOUT_EXT =
    {GULPFILE_NAME_WITHOUT_EXT.toLowerCase(Locale.US), GULPFILE_NAME_WITHOUT_EXT.toLowerCase(Locale.US) + ".babel"};
  /**
   * Extensions shared by buildfile names, gulpfile directories and index files; strict matching
   * compares with equals, so "JS" does not count.
   */
  private static final String[] KNOWN_EXTENSIONS = {"coffee", "es6", "js", "ts"};

  /**
   * A single service instance is created on first access and returned by getInstance.
   */
  private static final NotNullLazyValue<GulpService> LAZY_INSTANCE = newLazyInstance(GulpService.class);
  @NotNull
  public static GulpService getInstance() {
    return LAZY_INSTANCE.getValue();
  }

  @NotNull
  @Override
  public String getName() {
    return "Gulp";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Gulp16;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager(@NotNull Project project) {
    return GulpfileManager.getInstance(project);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    String toolWindowTitle = "Gulp";
    Icon toolWindowIcon = JavaScriptLanguageIcons.BuildTools.Gulp_toolwindow;
    String helpID = "reference.tool.window.js.build_tools.gulp";
    return new JsbtToolWindowManager(project, toolWindowTitle, toolWindowIcon, helpID, this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new GulpTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull final Project project) {
    List<VirtualFile> result = new ArrayList<>();
    // First pass: files named like the gulpfile, with or without the .babel suffix.
    List<VirtualFile> gulpfiles =
      JsbtUtil.detectAllBuildfiles(project, GULPFILE_NAME_WITHOUT_EXT, FILENAMES_WITHOUT_EXT, KNOWN_EXTENSIONS);
    result.addAll(gulpfiles);
    // Second pass: any index.<known ext> file, kept only when isIndexFile confirms its parent
    // directory, so a plain src/index.js is dropped. Results list gulpfiles first, then index
    // files.
    List<VirtualFile> indexFiles =
      JsbtUtil.detectAllBuildfiles(project, "index.", new String[] {"index"}, KNOWN_EXTENSIONS);
    for (VirtualFile file : indexFiles) {
      if (isIndexFile(file)) {
        result.add(file);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                             boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    List<VirtualFile> result = new ArrayList<>();
    boolean scanForFilesOnly = true;
    List<VirtualFile> nameMatchedFilesAndDirs =
      JsbtUtil.detectAllBuildfilesInContentRoots(project, webModulesOnly, GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, scanForFilesOnly);
    for (VirtualFile file : nameMatchedFilesAndDirs) {
      // A matched directory such as gulpfile.js is replaced by its index file and is dropped when
      // it has none; plain files are kept as they are.
      if (file.isDirectory()) {
        VirtualFile indexFile = findIndexFile(file);
        if (indexFile != null) {
          result.add(indexFile);
        }
      } else {
        result.add(file);
      }
    }
    return result;
  }

  @Nullable
  private static VirtualFile findIndexFile(@NotNull VirtualFile gulpfileJsDir) {
    // The directory name must split into exactly "gulpfile" and a known extension: gulpfile.ts
    // qualifies, but gulpfile.babel.js does not, because its name without extension is
    // "gulpfile.babel".
    if (!isNameMatchedStrictly(gulpfileJsDir, FILENAMES_WITHOUT_EXT[0])) {
      return null;
    }
    // getChildren may give null here, which is treated as no children.
    VirtualFile[] children = ObjectUtils.notNull(gulpfileJsDir.getChildren(), VirtualFile.EMPTY_ARRAY);
    for (VirtualFile child : children) {
      // Returns the first regular child named index.<known ext> in child order, so when both
      // index.js and index.ts exist, whichever is listed first wins.
      if (!child.isDirectory() && isNameMatchedStrictly(child, "index")) {
        return child;
      }
    }
    return null;
  }

  @Override
  public String getBuildfileCommonName() {
    return GULPFILE_NAME_WITHOUT_EXT;
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    // A file counts as a buildfile if either its own name matches or it is an index file in a
    // gulpfile directory.
    return JsbtUtil.isFilenameMatched(file.getNameSequence(), GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS) ||
           isIndexFile(file);
  }

  // An index file inside a directory named like a gulpfile (e.g. gulpfile.js/index.js) counts as a buildfile.
  private static boolean isIndexFile(@NotNull VirtualFile indexFile) {
    // A file with no parent, such as a file system root, is never an index file.
    VirtualFile parent = indexFile.getParent();
    return parent != null &&
           isNameMatchedStrictly(parent, FILENAMES_WITHOUT_EXT[0]) &&
           isNameMatchedStrictly(indexFile, "index");
  }

  private static boolean isNameMatchedStrictly(@NotNull VirtualFile file, @NotNull String nameWithoutExtension) {
    // A name without a dot has no extension, so the method returns false. For index.js the
    // extension is "js" and the base name is "index", so it matches; for index.min.js the base
    // name is "index.min", so it does not.
    String ext = file.getExtension();
    return ext != null &&
           ArrayUtil.contains(ext, KNOWN_EXTENSIONS) &&
           nameWithoutExtension.equals(file.getNameWithoutExtension());
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GulpfileStructure(buildfile);
  }

  @NotNull
  @Override
  public JsbtFileStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile)
    throws JsbtTaskFetchException {
    return GulpTaskListFetchUtil.listTasks(project, buildfile);
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return GulpConfigurationType.getFactory();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    // Only Gulp run configurations can match; any other configuration type, or a pattern of an
    // unknown type, gives false.
    if (runConfiguration instanceof GulpRunConfiguration) {
      GulpRunSettings runSettings = ((GulpRunConfiguration)runConfiguration).getRunSettings();

      if (patternObject instanceof GulpRunSettings) {
        GulpRunSettings patternRunSettings = (GulpRunSettings)patternObject;
        // Task lists are compared without regard to order, so [build, lint] matches [lint, build],
        // and the buildfile paths must also be equal.
        return JsbtUtil.equalsOrderless(patternRunSettings.getTasks(), runSettings.getTasks()) &&
               patternRunSettings.getGulpfileSystemIndependentPath().equals(runSettings.getGulpfileSystemIndependentPath());
      } else if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        // For a task set, the path comes from the structure's buildfile VirtualFile and is
        // compared with the system-independent path stored in the settings.
        return JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getTasks()) &&
               patternTaskSet.getStructure().getBuildfile().getPath().equals(runSettings.getGulpfileSystemIndependentPath());
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Both casts require a Gulp task structure and a Gulp run configuration; other types throw
    // ClassCastException.
    GulpfileStructure structure = (GulpfileStructure)taskSet.getStructure();
    GulpRunConfiguration gulpRunConfiguration = (GulpRunConfiguration)runConfiguration;
    // Starts from the configuration's current settings and overrides only the gulpfile path and
    // task list, so all other options are kept.
    GulpRunSettings merged = new GulpRunSettings.Builder(gulpRunConfiguration.getRunSettings())
      .setGulpfilePath(structure.getBuildfile().getPath())
      .setTasks(taskSet.getTaskNames())
      .build();
    GulpRunConfigurationProducer.setupConfigurationFromSettings(gulpRunConfiguration, merged);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    final GulpTasksFetchSettingsDialog dlg = new GulpTasksFetchSettingsDialog(project, contextGruntfile);
    // Returns true only when the user closes the dialog with OK.
    return dlg.showAndGet();
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(@NotNull Project project, boolean webModulesOnly) {
    List<VirtualFile> buildfiles = detectAllBuildfilesInContentRoots(project, webModulesOnly);
    // Returns null when no buildfile is found; otherwise returns the first item in the order the
    // detection produced.
    return ContainerUtil.getFirstItem(buildfiles);
  }
}
