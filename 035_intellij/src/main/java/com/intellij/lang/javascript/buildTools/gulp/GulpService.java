/*
 * Provides Gulp support for a project by recognizing gulpfiles, listing their tasks and linking
 * task sets to Gulp run configurations. A buildfile is either a file matched against the Gulpfile
 * base name with a known extension, or an index file with a known extension that sits directly
 * inside a directory named gulpfile with a known extension. The detection methods and isBuildfile
 * apply these rules, and the private name helpers enforce the extension whitelist. A single static
 * application service hands out the per-project GulpService, and getInstance goes through it. The
 * project service then supplies the file manager, tool window, task tree, task fetching and
 * run-configuration setup.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.base.JsbtApplicationService;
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
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class GulpService extends JsbtService {

  /**
   * Shared application-level object; its constructor is private, so this is the only instance
   * created in the code shown, and both getInstance and getApplicationService return through it.
   */
  public final static GulpApplicationService APPLICATION_SERVICE = new GulpApplicationService();

  private final static String GULPFILE_NAME_WITHOUT_EXT = "Gulpfile";
  /**
   * Only the first entry, gulpfile, is used as the directory name that may hold an index file;
   * both entries are passed to the general detection call.
   */
  private static final String[] FILENAMES_WITHOUT_EXT = {"gulpfile", "gulpfile.babel"};
  /**
   * Every strict name check goes through this list, so a file with no extension or any other
   * extension is rejected; for example, gulpfile/index.mjs is not a buildfile.
   */
  private static final String[] KNOWN_EXTENSIONS = {"coffee", "es6", "js", "ts"};

  @NotNull
  public static GulpService getInstance(@NotNull final Project project) {
    return APPLICATION_SERVICE.getProjectService(project);
  }

  public GulpService(@NotNull final Project project) {
    super(project);
  }

  @NotNull
  @Override
  public GulpApplicationService getApplicationService() {
    return APPLICATION_SERVICE;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager() {
    return GulpfileManager.getInstance(myProject);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager() {
    return new JsbtToolWindowManager(myProject, "Gulp",
                                     JavaScriptLanguageIcons.BuildTools.Gulp_toolwindow,
                                     "reference.tool.window.js.build_tools.gulp",
                                     this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@Nullable final String layoutPlace) {
    return new GulpTaskTreeView(this, myProject, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles() {
    // The result is copied into a mutable list because index files are appended to it below.
    List<VirtualFile> files = new ArrayList<VirtualFile>(JsbtUtil.detectAllBuildfiles(myProject, GULPFILE_NAME_WITHOUT_EXT, FILENAMES_WITHOUT_EXT, KNOWN_EXTENSIONS));
    // index files inside a "gulpfile" directory count as buildfiles too
    List<VirtualFile> mbIndexFiles = JsbtUtil.detectAllBuildfiles(myProject, "index.", new String[]{"index"}, KNOWN_EXTENSIONS);
    // Each candidate is kept only if isIndexFile accepts it, so an index file whose parent is not
    // a gulpfile directory with a known extension is dropped.
    for (VirtualFile mbIndexFile : mbIndexFiles) {
      if (isIndexFile(mbIndexFile)) files.add(mbIndexFile);
    }
    return files;
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(final boolean webModulesOnly, final boolean filterOutEmptyBuildfiles) {
    final List<VirtualFile> buildfiles = new ArrayList<VirtualFile>();
    // Entries may be directories. A directory adds its index file when it has one and adds nothing
    // otherwise, while plain files are added unchanged.
    for (VirtualFile mbBuildfile : JsbtUtil.detectAllBuildfilesInContentRoots(myProject, webModulesOnly, GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, true)) {
      if (mbBuildfile.isDirectory()) {
        VirtualFile mbIndexFile = findIndexFile(mbBuildfile);
        if (mbIndexFile != null) {
          buildfiles.add(mbIndexFile);
        }
      }
      else {
        buildfiles.add(mbBuildfile);
      }
    }
    return buildfiles;
  }

  @Nullable
  private static VirtualFile findIndexFile(@NotNull VirtualFile gulpfileDir) {
    // Example: a directory named gulpfile.js passes. A directory named gulpfile (no extension)
    // fails, and so does gulpfile.babel.js, because its name without extension is gulpfile.babel.
    if (!isNameMatchedStrictly(gulpfileDir, FILENAMES_WITHOUT_EXT[0])) return null;
    // If getChildren returns null, an empty array is used and the loop runs zero times. When
    // several children match, such as index.js and index.ts, the first one in child order is
    // returned.
    for (VirtualFile child : ObjectUtils.notNull(gulpfileDir.getChildren(), VirtualFile.EMPTY_ARRAY)) {
      if (!child.isDirectory() && isNameMatchedStrictly(child, "index")) {
        return child;
      }
    }
    return null;
  }

  @Override
  public boolean isBuildfile(@NotNull final VirtualFile file) {
    // Direct gulpfile names are tried first; otherwise the file is accepted only as an index file
    // inside a gulpfile directory.
    if (JsbtUtil.isFilenameMatched(file.getNameSequence(), GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS)) {
      return true;
    }
    return isIndexFile(file);
  }

  private static boolean isIndexFile(@NotNull VirtualFile mbIndexFile) {
    VirtualFile parent = mbIndexFile.getParent();
    // A file without a parent, such as a root, is never an index file.
    return parent != null
           && isNameMatchedStrictly(parent, FILENAMES_WITHOUT_EXT[0])
           && isNameMatchedStrictly(mbIndexFile, "index");
  }

  private static boolean isNameMatchedStrictly(@NotNull VirtualFile mbIndexFile, @NotNull String gulpfileNameWithoutExt) {
    String extension = mbIndexFile.getExtension();
    // The extension must be present and in the whitelist, and the name without extension must
    // equal the given string exactly, since String.equals is case-sensitive.
    return extension != null
           && ArrayUtil.contains(extension, KNOWN_EXTENSIONS)
           && gulpfileNameWithoutExt.equals(mbIndexFile.getNameWithoutExtension());
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GulpfileStructure(buildfile);
  }

  @NotNull
  @Override
  public JsbtFileStructure fetchBuildfileStructure(@NotNull VirtualFile buildfile) throws JsbtTaskFetchException {
    return GulpTaskListFetchUtil.listTasks(myProject, buildfile);
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return GulpConfigurationType.getFactory();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    if (runConfiguration instanceof GulpRunConfiguration) {
      final GulpRunSettings rc = ((GulpRunConfiguration)runConfiguration).getRunSettings();

      if (patternObject instanceof GulpRunSettings) {
        final GulpRunSettings pc = ((GulpRunSettings)patternObject);

        // The two match when they hold the same tasks in any order and point to the same gulpfile
        // path.
        return JsbtUtil.equalsOrderless(pc.getTasks(), rc.getTasks())
               && pc.getGulpfileSystemIndependentPath().equals(rc.getGulpfileSystemIndependentPath());
      }
      else if (patternObject instanceof JsbtTaskSet) {
        final JsbtTaskSet pc = (JsbtTaskSet)patternObject;

        // The task set's buildfile path is compared with the path stored in the run settings.
        return JsbtUtil.equalsOrderless(pc.getTaskNames(), rc.getTasks())
               && pc.getStructure().getBuildfile().getPath().equals(rc.getGulpfileSystemIndependentPath());
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull final RunConfiguration runConfiguration, @NotNull final JsbtTaskSet taskSet) {
    // Both casts assume a GulpfileStructure and a GulpRunConfiguration; any other type throws
    // ClassCastException.
    final GulpfileStructure structure = ((GulpfileStructure)taskSet.getStructure());

    GulpRunConfiguration rc = ((GulpRunConfiguration)runConfiguration);
    // The builder starts from the configuration's current settings, so only the gulpfile path and
    // the task list are replaced and every other setting is kept.
    GulpRunSettings settings = new GulpRunSettings.Builder(rc.getRunSettings())
      .setGulpfilePath(structure.getBuildfile().getPath())
      .setTasks(taskSet.getTaskNames()).build();
    GulpRunConfigurationProducer.setupConfigurationFromSettings(rc, settings);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@Nullable final VirtualFile contextGruntfile) {
    return new GulpTasksFetchSettingsDialog(myProject, contextGruntfile).showAndGet();
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(final boolean webModulesOnly) {
    // Returns the first detected buildfile in detection order, or null when none is found.
    return ContainerUtil.getFirstItem(detectAllBuildfilesInContentRoots(webModulesOnly));
  }

  public static final class GulpApplicationService extends JsbtApplicationService {

    private GulpApplicationService() {
    }

    @NotNull
    @Override
    public GulpService getProjectService(@NotNull Project project) {
      // Returns the project's own GulpService from the ServiceManager, so each project has its own
      // instance.
      return ServiceManager.getService(project, GulpService.class);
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
    public String getBuildfileCommonName() {
      // The display name is the same Gulpfile base name that detection and isBuildfile match
      // against.
      return GULPFILE_NAME_WITHOUT_EXT;
    }
  }
}
