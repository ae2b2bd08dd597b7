package com.intellij.lang.javascript.linter.eslint;

import com.google.common.base.Charsets;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.linter.FilesMirror;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterAnnotationsBuilder;
import com.intellij.lang.javascript.linter.JSLinterConfigFileUtil;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JsqtViewProcessOutputAction;
import com.intellij.lang.javascript.linter.eslint.config.EslintConfigFileChangeTracker;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.webcore.util.ProcessOutputCatcher;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EslintExternalAnnotator extends JSLinterExternalAnnotator {

  private static final Logger LOG = Logger.getInstance(EslintExternalAnnotator.class);

  /**
   * Returns the shared instance built with onTheFly false; the static field below is set during
   * class initialization, so it is non-null by the time any caller reaches this method.
   */
  @NotNull
  public static EslintExternalAnnotator getInstanceForBatchInspection() {
    //noinspection ConstantConditions
    return INSTANCE_FOR_BATCH_INSPECTION;
  }

  /**
   * Built in batch mode, so annotate skips starting the config-change tracker and skips the
   * unsaved-config check for this instance.
   */
  private final static EslintExternalAnnotator INSTANCE_FOR_BATCH_INSPECTION = new EslintExternalAnnotator(false);

  /**
   * The no-argument constructor always creates an on-the-fly annotator.
   */
  public EslintExternalAnnotator() {
    this(true);
  }

  public EslintExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @Override
  @NotNull
  protected JSLinterConfigurable<EslintState> createSettingsConfigurable(@NotNull Project project) {
    EslintConfigurable configurable = new EslintConfigurable(project, true);
    //noinspection ConstantConditions
    return configurable;
  }

  @Override
  protected Class<EslintConfiguration> getConfigurationClass() {
    return EslintConfiguration.class;
  }

  @Override
  protected Class<EslintInspection> getInspectionClass() {
    return EslintInspection.class;
  }

  /**
   * Only JSFile instances whose file type is in the dialect detector's JavaScript set are linted;
   * a JSFile with any other file type is rejected just like a non-JS file.
   */
  @Override
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    if (file instanceof JSFile) {
      final FileType fileType = file.getFileType();
      return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType);
    }

    return false;
  }

  @Nullable
  @Override
  public Icon getFileLevelAnnotationDefaultIcon() {
    return JavaScriptLanguageIcons.FileTypes.Eslint;
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult annotate(@NotNull JSLinterInput input) {
    // An invalid or parentless file yields null, meaning no result at all rather than a warning
    // shown to the user.
    final VirtualFile fileToLint = input.getVirtualFile();
    if (!fileToLint.isValid()) {
      return null;
    }
    final VirtualFile fileDir = fileToLint.getParent();
    if (fileDir == null) {
      return null;
    }

    final EslintState state = (EslintState) input.getState();
    final String nodeInterpreterPath = state.getNodeInterpreter();
    // Setting problems return a file-level warning instead of null, so the user sees what to fix
    // in the editor.
    if (StringUtil.isEmpty(nodeInterpreterPath)) {
      return input.createFileLevelWarningResult("ESLint: please specify Node interpreter");
    }
    final File nodeInterpreterFile = new File(nodeInterpreterPath);
    // The path must name an existing, absolute, executable file; a relative path is rejected even
    // if it resolves to a real interpreter.
    if (!nodeInterpreterFile.isFile() || !nodeInterpreterFile.isAbsolute() || !nodeInterpreterFile.canExecute()) {
      return input.createFileLevelWarningResult("ESLint: please correct path to Node interpreter");
    }

    final EslintPackage eslintPackage;
    final File additionalRulesDir;
    // Both steps report bad settings by throwing IOException, and the exception message becomes
    // the warning text as is.
    try {
      eslintPackage = new EslintPackage(state.getEslintPackagePath());
      additionalRulesDir = getAdditionalRulesDir(state.getAdditionalRulesDirPath());
    }
    catch (IOException ex) {
      return input.createFileLevelWarningResult(ex.getMessage());
    }

    final VirtualFile specifiedConfigFile;
    // With a custom config enabled, the path must resolve to a valid local file; when the option
    // is off the value stays null and no --config is forced from settings.
    if (state.isCustomConfigFileUsed()) {
      specifiedConfigFile = JSLinterConfigFileUtil.findLocalFileByPath(state.getCustomConfigFilePath());
      if (specifiedConfigFile == null || !specifiedConfigFile.isValid()) {
        return input.createFileLevelWarningResult("ESLint: please correct path to ESLint configuration file");
      }
    }
    else {
      specifiedConfigFile = null;
    }

    final Project project = input.getProject();
    // Session data is built under a read action because working-directory detection queries the
    // project file index and the VFS; a disposed project yields null and annotate stops.
    EslintSessionData sessionData =
      ApplicationManager.getApplication().runReadAction(new Computable<EslintSessionData>() {
      @Override
      public EslintSessionData compute() {
        if (project.isDisposed()) {
          return null;
        }
        // The config-change tracker is started only for on-the-fly annotation, never for batch
        // runs.
        if (isOnTheFly()) {
          EslintConfigFileChangeTracker.getInstance(project).startIfNeeded();
        }
        return createSessionData(project, nodeInterpreterFile, eslintPackage, fileToLint, input.getFileContent(),
                                 specifiedConfigFile, additionalRulesDir, state.getExtraOptions());
      }
    });
    if (sessionData == null) {
      return null;
    }
    // Batch mode always runs; only on-the-fly mode can be postponed.
    boolean runGranted = true;
    if (isOnTheFly()) {
      runGranted =
        ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
          @Override
          public Boolean compute() {
            if (project.isDisposed()) {
              return false;
            }
            EslintUnsavedConfigManager unsavedConfigsManager = EslintUnsavedConfigManager.getInstance(project);
            // The configs found for this session are passed to the manager; a false answer
            // postpones the run and annotate returns null for this pass.
            if (unsavedConfigsManager.requestRun(sessionData.findConfigs())) {
              return true;
            }
            else {
              LOG.info("ESLint postponed because of unsaved configs");
              return false;
            }
          }
        });
    }

    return runGranted ? eslint(input, sessionData) : null;
  }

  @Nullable
  private static File getAdditionalRulesDir(@NotNull String additionalRulesDirPath) throws IOException {
    // An empty path means no --rulesdir argument; a non-empty path must be an absolute existing
    // directory or an IOException carries the warning text.
    if (additionalRulesDirPath.isEmpty()) {
      return null;
    }
    final File dir = new File(additionalRulesDirPath);
    if (!dir.isDirectory() || !dir.isAbsolute()) {
      throw new IOException("ESLint: please correct path to additional rules directory");
    }
    return dir;
  }

  @Nullable
  public static EslintSessionData createSessionData(@NotNull Project project, 
                                                    @NotNull File nodeInterpreterFile, 
                                                    @NotNull EslintPackage eslintPackage,
                                                    @NotNull VirtualFile fileToLint,
                                                    @NotNull String fileContentToLint,
                                                    @Nullable VirtualFile specifiedConfigurationFile, 
                                                    @Nullable File additionalRulesDir,
                                                    @NotNull String extraOptions) {
    // Falls back to the file's parent directory when neither an .eslintignore directory nor a
    // content root is found.
    VirtualFile workingDir = guessWorkingDirectory(project, fileToLint);
    if (workingDir == null) {
      LOG.info("No working directory detected, setting to file's parent directory");
      final VirtualFile fileDir = fileToLint.getParent();
      if (fileDir == null) {
        LOG.warn("No parent directory");
        return null;
      }
      workingDir = fileDir;
    }

    return new EslintSessionData(nodeInterpreterFile, eslintPackage, workingDir, fileToLint, fileContentToLint, 
                                 specifiedConfigurationFile, additionalRulesDir, extraOptions);
  }

  @Nullable
  private static VirtualFile guessWorkingDirectory(@NotNull Project project, @NotNull VirtualFile fileToLint) {
    // Picks the directory of the nearest .eslintignore only when it lies strictly inside the
    // file's content root. Example: root /p with /p/web/.eslintignore gives /p/web; an
    // .eslintignore directly in /p or above it gives /p; with no content root the .eslintignore
    // directory is used.
    final VirtualFile eslintIgnoreFile = JSLinterConfigFileUtil.findFileUpFileSystemRoot(fileToLint, ".eslintignore");
    final VirtualFile eslintIgnoreFileDir = eslintIgnoreFile != null ? eslintIgnoreFile.getParent() : null;
    final ProjectFileIndex projectFileIndex = ProjectFileIndex.SERVICE.getInstance(project);
    final VirtualFile contentRoot = projectFileIndex.getContentRootForFile(fileToLint, false);
    if (eslintIgnoreFileDir == null) {
      return contentRoot;
    }
    if (contentRoot == null) {
      return eslintIgnoreFileDir;
    }
    return VfsUtilCore.isAncestor(contentRoot, eslintIgnoreFileDir, true) ? eslintIgnoreFileDir : contentRoot;
  }

  @Nullable
  private static JSLinterAnnotationResult<EslintState> eslint(@NotNull JSLinterInput<EslintState> input,
                                                              @NotNull EslintSessionData sessionData) {
    // Times the whole process run for the log line; a null result is reported as skipped.
    final long startNanoTime = System.nanoTime();
    final JSLinterAnnotationResult<EslintState> result = runProcess(input, sessionData);
    final long durationMillis = TimeoutUtil.getDurationMillis(startNanoTime);
    final String report = result == null ? "results skipped" : "found " + result.getErrors().size() + " problems";
    LOG.info(String.format("Done in %d ms, %s", durationMillis, report));
    return result;
  }

  @Nullable
  private static JSLinterAnnotationResult<EslintState> runProcess(@NotNull JSLinterInput<EslintState> input,
                                                                  @NotNull EslintSessionData sessionData) {
    final GeneralCommandLine commandLine = createCommandLine(sessionData);
    EslintPackage eslintPackage = sessionData.getEslintPackage();
    VirtualFile fileToLint = sessionData.getFileToLint();
    LOG.info("Running eslint@" + eslintPackage.getVersionStr() +
    " at " + sessionData.getWorkingDirectory().getPath() + "$ " + commandLine.getCommandLineString());

    final KillableColoredProcessHandler processHandler;
    try {
      processHandler = new KillableColoredProcessHandler(commandLine, false);
    }
    catch (ExecutionException e) {
      return input.createFileLevelWarningResult("ESLint failed: " + e.getMessage());
    }
    // The content is encoded with the command line's charset (UTF-8, set in createCommandLine),
    // and stdin is closed so ESLint sees end of input and starts linting.
    if (sessionData.getEslintPackage().isStdinSupported()) {
      byte[] bytes = sessionData.getFileToLintContent().getBytes(commandLine.getCharset());
      try {
        OutputStream stdin = ObjectUtils.assertNotNull(processHandler.getProcessInput());
        stdin.write(bytes);
        stdin.flush();
        stdin.close();
      }
      catch (IOException e) {
        // On a write failure, whatever output the process produced is still collected, and the
        // error is appended to stderr so the details action shows it.
        String message = "Failed to write " + bytes.length + " bytes to stdin";
        LOG.warn(message, e);
        ProcessOutput output = captureOutput(processHandler);
        output.appendStderr("\n" + message + "\n");
        IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);
        return input.createFileLevelWarningResult("Failed to run ESLint", action);
      }
    }

    // Blocks until the process finishes, collecting stdout and stderr.
    final ProcessOutput output = captureOutput(processHandler);
    String stdout = output.getStdout();

    // If the project was closed while ESLint ran, the result is dropped.
    if (input.getProject().isDisposed()) {
      return null;
    }
    // Blank stdout is treated as a failed run; the details action lets the user inspect stderr and
    // the exact command line.
    if (StringUtil.isEmptyOrSpaces(stdout)) {
      IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);
      return input.createFileLevelWarningResult("Failed to run ESLint", action);
    }
    // Whether column numbers are one-based depends on the ESLint package, so parsing needs that
    // flag to place problems correctly.
    EslintCheckstyleProblems checkstyleProblems = EslintCheckstyleProblems.parse(stdout, eslintPackage.isOneBasedColumn());
    if (checkstyleProblems.getFailMessage() != null) {
      IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);
      return input.createFileLevelWarningResult("ESLint failed: " + checkstyleProblems.getFailMessage(), action);
    }
    // The parsed problems become the normal linter result with no extra file-level message.
    return JSLinterAnnotationResult.createLinterResult(input, checkstyleProblems.getErrors(), null);
  }

  @NotNull
  private static IntentionAction createDetailsAction(@NotNull Project project,
                                                     @NotNull VirtualFile fileToLint,
                                                     @NotNull GeneralCommandLine commandLine,
                                                     @NotNull ProcessHandler processHandler, 
                                                     @NotNull ProcessOutput output) {
    // The action title names the file by an absolute path or one relative to the project root.
    JsqtViewProcessOutputAction action =
      new JsqtViewProcessOutputAction("Failed to lint " + EslintUtil.getAbsoluteOrRelativePathToProjectRoot(project, fileToLint),
                                      JavaScriptLanguageIcons.FileTypes.Eslint,
                                      commandLine, processHandler, output);
    //noinspection ConstantConditions
    return action;
  }

  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull EslintSessionData sessionData) {
    final GeneralCommandLine commandLine = new GeneralCommandLine();

    // UTF-8 here also decides how runProcess encodes the content written to stdin.
    commandLine.withCharset(Charsets.UTF_8);
    EnvironmentVariablesData.DEFAULT.configureCommandLine(commandLine, true);

    commandLine.withWorkDirectory(VfsUtilCore.virtualToIoFile(sessionData.getWorkingDirectory()));

    // Node is the executable and the ESLint bin script is its first argument, so every later
    // argument goes to ESLint.
    commandLine.setExePath(sessionData.getNodeInterpreterFile().getAbsolutePath());
    commandLine.addParameter(sessionData.getEslintPackage().getBin().getAbsolutePath());

    if (sessionData.getAdditionalRulesDir() != null) {
      commandLine.addParameter("--rulesdir=" + sessionData.getAdditionalRulesDir().getAbsolutePath());
    }

    commandLine.addParameter("--format=checkstyle");

    if (sessionData.getSpecifiedConfigFile() != null) {
      commandLine.addParameter("--config");
      commandLine.addParameter(FileUtil.toSystemDependentName(sessionData.getSpecifiedConfigFile().getPath()));
    }

    if (StringUtil.isNotEmpty(sessionData.getExtraOptions())) {
      // Extra options are split into separate arguments and placed after the built-in ones but
      // before the stdin flags or the file argument.
      commandLine.addParameters(ParametersList.parse(sessionData.getExtraOptions()));
    }

    // In stdin mode the content comes from the editor, and --stdin-filename gives ESLint the
    // file's relative path to use as the name of the linted source.
    if (sessionData.getEslintPackage().isStdinSupported()) {
      commandLine.addParameter("--stdin");
      commandLine.addParameter("--stdin-filename");
      commandLine.addParameter(sessionData.getFileToLintRelativePath());
    } else {
      // Without stdin support, a document with unsaved changes is linted through a mirror copy.
      // Since that copy lives outside the project tree, the nearest .eslintrc, or else
      // package.json, above the real file is passed as --config unless a custom config was already
      // given.
      if (FileDocumentManager.getInstance().isFileModified(sessionData.getFileToLint())) {
        if (sessionData.getSpecifiedConfigFile() == null) {
          VirtualFile config = JSLinterConfigFileUtil.findFileUpFileSystemRoot(sessionData.getFileToLint(), ".eslintrc");
          if (config == null) {
            config = JSLinterConfigFileUtil.findFileUpFileSystemRoot(sessionData.getFileToLint(), "package.json");
          }
          if (config != null) {
            commandLine.addParameter("--config");
            commandLine.addParameter(FileUtil.toSystemDependentName(config.getPath()));
          }
        }

        File file = MirrorHolder.INSTANCE.getOrCreateFileWithActualContent(sessionData.getFileToLint(), sessionData.getFileToLintContent());
        // If mirroring fails, the on-disk file is linted instead, so the result may not reflect
        // unsaved edits.
        if (file == null) {
          LOG.warn("Cannot mirror " + sessionData.getFileToLint().getPath());
          file = VfsUtilCore.virtualToIoFile(sessionData.getFileToLint());
        }
        commandLine.addParameter(file.getAbsolutePath());
      } else {
        // An unmodified file is linted in place by its relative path.
        commandLine.addParameter(sessionData.getFileToLintRelativePath());
      }
    }

    //noinspection ConstantConditions
    return commandLine;
  }

  @NotNull
  private static ProcessOutput captureOutput(@NotNull BaseOSProcessHandler processHandler) {
    // Notification is started before run, which blocks until the process ends and its output is
    // collected.
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    catcher.startNotify();
    catcher.run();
    ProcessOutput output = catcher.getOutput();
    //noinspection ConstantConditions
    return output;
  }

  @Override
  public void apply(@NotNull PsiFile file,
                    @Nullable JSLinterAnnotationResult annotationResult,
                    @NotNull AnnotationHolder holder) {
    // Annotations are created under the ESLint inspection key and prefixed with "ESLint: ", and a
    // configurable is supplied so the builder can offer access to ESLint settings.
    new JSLinterAnnotationsBuilder<EslintState>(
      file, annotationResult, holder,
      EslintInspection.getHighlightDisplayKey(),
      new EslintConfigurable(file.getProject(), true),
      "ESLint: "
    ).apply();
  }

  /**
   * Holder idiom: the mirror is created only when this class is first used, which happens only on
   * the non-stdin path with unsaved changes.
   */
  private static class MirrorHolder {
    private static final FilesMirror INSTANCE = new FilesMirror("intellij-eslint-mirror");
  }
}
