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
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.linter.FilesMirror;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterAnnotationsBuilder;
import com.intellij.lang.javascript.linter.JSLinterConfigFileUtil;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterStandardFixes;
import com.intellij.lang.javascript.linter.JSLinterUtil;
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

/**
 * Each instance is either on-the-fly, for editor highlighting, or batch, for inspection runs; the
 * flag decides whether config changes are tracked and unsaved configs can postpone a run.
 */
public class EslintExternalAnnotator extends JSLinterExternalAnnotator<EslintState> {
  private static final Logger LOG = Logger.getInstance(EslintExternalAnnotator.class);

  /**
   * Shared batch-mode instance; with onTheFly false, annotate neither starts the config change
   * tracker nor checks for unsaved configs.
   */
  private static final EslintExternalAnnotator INSTANCE_FOR_BATCH_INSPECTION = new EslintExternalAnnotator(false);


  @NotNull
  public static EslintExternalAnnotator getInstanceForBatchInspection() {
    return INSTANCE_FOR_BATCH_INSPECTION;
  }


  /**
   * The no-argument constructor always produces an on-the-fly annotator.
   */
  public EslintExternalAnnotator() {
    this(true);
  }

  public EslintExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @NotNull
  @Override
  protected JSLinterConfigurable<EslintState> createSettingsConfigurable(@NotNull Project project) {
    return new EslintConfigurable(project, true);
  }

  @Override
  protected Class<EslintConfiguration> getConfigurationClass() {
    return EslintConfiguration.class;
  }

  @Override
  protected Class<EslintInspection> getInspectionClass() {
    return EslintInspection.class;
  }

  @Override
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    if (file instanceof JSFile) {
      FileType fileType = file.getFileType();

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
  public JSLinterAnnotationResult<EslintState> annotate(@NotNull final JSLinterInput<EslintState> input) {
    final VirtualFile fileToLint = input.getVirtualFile();

    if (!fileToLint.isValid()) {
      return null;
    }

    VirtualFile fileDir = fileToLint.getParent();

    if (fileDir == null) {
      return null;
    }

    EslintState state = input.getState();
    NodeJsLocalInterpreter localInterpreter;

    // castAndValidate rejects interpreters that are not valid local ones; the message is
    // decapitalized behind the prefix, so "Interpreter not found" would show as "ESLint:
    // interpreter not found".
    try {
      NodeJsInterpreter interpreter = state.getInterpreterRef().resolve(input.getProject());

      localInterpreter = NodeJsLocalInterpreter.castAndValidate(interpreter);
    }
    catch (ExecutionException e) {
      return input.createFileLevelWarningResult("ESLint: " + StringUtil.decapitalize(e.getMessage()));
    }

    final EslintPackage eslintPackage;
    final File additionalRulesDir;

    // Both steps report problems as IOException, and the message is shown unchanged;
    // getAdditionalRulesDir already puts "ESLint:" in its own message.
    try {
      eslintPackage = new EslintPackage(state.getEslintPackagePath());
      additionalRulesDir = getAdditionalRulesDir(state.getAdditionalRulesDirPath());
    }
    catch (IOException e) {
      return input.createFileLevelWarningResult(e.getMessage());
    }

    final VirtualFile specifiedConfigFile;
    // A custom config path that does not resolve to a valid local file stops the run with a
    // warning instead of silently falling back to ESLint's own config lookup.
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
    // Project and VFS structures are read here, so the work runs under a read action; null comes
    // back if the project was disposed in the meantime, and annotate then returns null.
    final EslintSessionData sessionData = ApplicationManager.getApplication().runReadAction(new Computable<EslintSessionData>() {
      @Override
      public EslintSessionData compute() {
        if (project.isDisposed()) {
          return null;
        }
        if (EslintExternalAnnotator.this.isOnTheFly()) {
          EslintConfigFileChangeTracker.getInstance(project).startIfNeeded();
        }

        return EslintExternalAnnotator.createSessionData(
          project, localInterpreter, eslintPackage, fileToLint, input.getFileContent(), specifiedConfigFile, additionalRulesDir,
          state.getExtraOptions());
      }
    });
    if (sessionData == null) {
      return null;
    }

    boolean runGranted = true;

    // Batch mode skips this check and always runs.
    if (isOnTheFly()) {
      // do not run ESLint for file if its config is in editor but not yet saved
      runGranted = ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
        @Override
        public Boolean compute() {
          if (project.isDisposed()) {
            return false;
          }

          EslintUnsavedConfigManager unsavedConfigsManager = EslintUnsavedConfigManager.getInstance(project);

          // requestRun gets the configs that apply to this session; false means a relevant config
          // is modified in an editor, and the lint is skipped with a null result rather than run
          // against stale settings.
          if (unsavedConfigsManager.requestRun(sessionData.findConfigs())) {
            return true;
          }
          LOG.info("ESLint postponed because of unsaved configs");
          return false;
        }
      });
    }
    if (runGranted) {
      return eslint(input, sessionData);
    }
    else {
      return null;
    }
  }

  @Nullable
  private static File getAdditionalRulesDir(@NotNull final String additionalRulesDirPath) throws IOException {
    if (additionalRulesDirPath.isEmpty()) {
      return null;
    }

    File dir = new File(additionalRulesDirPath);

    if (dir.isDirectory() && dir.isAbsolute()) {
      return dir;
    }
    else {
      throw new IOException("ESLint: please correct path to additional rules directory");
    }
  }

  @Nullable
  public static EslintSessionData createSessionData(@NotNull Project project,
                                                    @NotNull NodeJsLocalInterpreter interpreter,
                                                    @NotNull EslintPackage eslintPackage,
                                                    @NotNull VirtualFile fileToLint, @NotNull String fileContentToLint,
                                                    @Nullable VirtualFile specifiedConfigurationFile,
                                                    @Nullable File additionalRulesDir,
                                                    @NotNull String extraOptions) {
    VirtualFile workingDir = guessWorkingDirectory(project, fileToLint);

    if (workingDir == null) {
      LOG.info("No working directory detected, setting to file's parent directory");

      VirtualFile fileDir = fileToLint.getParent();

      if (fileDir == null) {
        LOG.warn("No parent directory");
        return null;
      }

      workingDir = fileDir;
    }

    return new EslintSessionData(
      interpreter, eslintPackage, workingDir, fileToLint, fileContentToLint, specifiedConfigurationFile, additionalRulesDir, extraOptions);
  }

  @Nullable
  private static VirtualFile guessWorkingDirectory(@NotNull final Project project, @NotNull final VirtualFile fileToLint) {
    VirtualFile eslintIgnoreFile = JSLinterConfigFileUtil.findFileUpFileSystemRoot(fileToLint, ".eslintignore");
    VirtualFile eslintIgnoreFileDir = eslintIgnoreFile != null ? eslintIgnoreFile.getParent() : null;
    ProjectFileIndex projectFileIndex = ProjectFileIndex.SERVICE.getInstance(project);
    VirtualFile contentRoot = projectFileIndex.getContentRootForFile(fileToLint, false);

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
    GeneralCommandLine commandLine = createCommandLine(sessionData);
    EslintPackage eslintPackage = sessionData.getEslintPackage();
    VirtualFile fileToLint = sessionData.getFileToLint();
    LOG.info("Running eslint@" + eslintPackage.getVersionStr() + " at " + sessionData.getWorkingDirectory().getPath() + "$ " +
             commandLine.getCommandLineString());

    KillableColoredProcessHandler processHandler;

    try {
      // Creating the handler starts the process; its output is only read later by captureOutput.
      processHandler = new KillableColoredProcessHandler(commandLine, false);
    }
    catch (ExecutionException e) {
      return input.createFileLevelWarningResult("ESLint failed: " + e.getMessage());
    }

    // With stdin support the current text is written to the process and stdin is closed so ESLint
    // sees end of input. Line separators are turned back into the file's original ones and encoded
    // in the command line's UTF-8 charset.
    if (sessionData.getEslintPackage().isStdinSupported()) {
      String content = FilesMirror.convertLineSeparatorsToFileOriginal(input.getFileContent(), input.getVirtualFile());
      byte[] bytes = content.getBytes(commandLine.getCharset());

      try {
        OutputStream stdin = ObjectUtils.assertNotNull(processHandler.getProcessInput());

        stdin.write(bytes);
        stdin.flush();
        stdin.close();
      }
      catch (IOException e) {
        String message = "Failed to write " + bytes.length + " bytes to stdin";

        LOG.warn(message, e);

        ProcessOutput output = captureOutput(processHandler);

        output.appendStderr("\n" + message + "\n");

        IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);

        return input.createFileLevelWarningResult("Failed to run ESLint", action);
      }
    }
    // Without stdin support nothing is written; ESLint reads the path given in createCommandLine.
    ProcessOutput output = captureOutput(processHandler);
    String stdout = output.getStdout();

    // A project closed while ESLint ran produces no result at all, not even a warning.
    if (input.getProject().isDisposed()) {
      return null;
    }

    if (StringUtil.isEmptyOrSpaces(stdout)) {
      IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);

      return input.createFileLevelWarningResult("Failed to run ESLint", action);
    }

    // The column flag from the package tells the parser whether this ESLint version reports
    // one-based columns, so positions land correctly.
    EslintCheckstyleProblems checkstyleProblems = EslintCheckstyleProblems.parse(stdout, eslintPackage.isOneBasedColumn());

    if (checkstyleProblems.getFailMessage() != null) {
      IntentionAction action = createDetailsAction(input.getProject(), fileToLint, commandLine, processHandler, output);

      return input.createFileLevelWarningResult("ESLint failed: " + checkstyleProblems.getFailMessage(), action);
    }

    return JSLinterAnnotationResult.createLinterResult(input, checkstyleProblems.getErrors(), null);
  }

  @NotNull
  private static IntentionAction createDetailsAction(@NotNull Project project, @NotNull VirtualFile fileToLint,
                                                     @NotNull GeneralCommandLine commandLine, @NotNull ProcessHandler processHandler,
                                                     @NotNull ProcessOutput output) {
    return new JsqtViewProcessOutputAction("Failed to lint " + JSLinterUtil.getAbsoluteOrRelativePathToProjectRoot(project, fileToLint),
                                           JavaScriptLanguageIcons.FileTypes.Eslint, commandLine, commandLine.getWorkDirectory() != null ? commandLine.getWorkDirectory().getPath() : null, output);
  }

  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull EslintSessionData sessionData) {
    GeneralCommandLine commandLine = new GeneralCommandLine();

    commandLine.withCharset(Charsets.UTF_8);

    // Sets up the environment with the parent environment passed through (the true flag).
    EnvironmentVariablesData.DEFAULT.configureCommandLine(commandLine, true);
    commandLine.withWorkDirectory(VfsUtilCore.virtualToIoFile(sessionData.getWorkingDirectory()));
    commandLine.setExePath(sessionData.getInterpreter().getInterpreterSystemDependentPath());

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
      // The extra options string is split like a shell line, so "--quiet --ext .js" becomes three
      // separate parameters.
      commandLine.addParameters(ParametersList.parse(sessionData.getExtraOptions()));
    }

    if (sessionData.getEslintPackage().isStdinSupported()) {
      commandLine.addParameter("--stdin");
      commandLine.addParameter("--stdin-filename");
      commandLine.addParameter(sessionData.getFileToLintRelativePath());
    }
    else if (FileDocumentManager.getInstance().isFileModified(sessionData.getFileToLint())) {
      // The mirror copy lives in another directory where ESLint would not find the project's
      // config, so the nearest .eslintrc, or failing that package.json, above the original file is
      // passed explicitly. This is done only when no custom config was given.
      if (sessionData.getSpecifiedConfigFile() == null) {
        // the mirrored copy lives elsewhere, so pass the config found next to the original file explicitly
        VirtualFile config = JSLinterConfigFileUtil.findFileUpFileSystemRoot(sessionData.getFileToLint(), ".eslintrc");

        if (config == null) {
          config = JSLinterConfigFileUtil.findFileUpFileSystemRoot(sessionData.getFileToLint(), "package.json");
        }

        if (config != null) {
          commandLine.addParameter("--config");
          commandLine.addParameter(FileUtil.toSystemDependentName(config.getPath()));
        }
      }

      // MirrorHolder creates the mirror on first use; if mirroring fails, the on-disk file is
      // linted instead, so the unsaved editor changes are not seen.
      File file = MirrorHolder.INSTANCE.getOrCreateFileWithActualContent(sessionData.getFileToLint(), sessionData.getFileToLintContent());

      if (file == null) {
        LOG.warn("Cannot mirror " + sessionData.getFileToLint().getPath());
        file = VfsUtilCore.virtualToIoFile(sessionData.getFileToLint());
      }

      commandLine.addParameter(file.getAbsolutePath());
    }
    else {
      commandLine.addParameter(sessionData.getFileToLintRelativePath());
    }

    return commandLine;
  }

  @NotNull
  private static ProcessOutput captureOutput(@NotNull BaseOSProcessHandler processHandler) {
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);

    catcher.startNotify();
    catcher.run();

    return catcher.getOutput();
  }

  @Override
  public void apply(@NotNull PsiFile file,
                    @Nullable JSLinterAnnotationResult<EslintState> annotationResult,
                    @NotNull AnnotationHolder holder) {
    new JSLinterAnnotationsBuilder<EslintState>(file, annotationResult, holder, new EslintConfigurable(file.getProject(), true), "ESLint: ",
                                                EslintInspection.class, new JSLinterStandardFixes()).apply();
  }

  /**
   * Holder class so the FilesMirror is created only the first time a modified file must be
   * mirrored, and is then shared by all annotator instances.
   */
  private static class MirrorHolder {
    private static final FilesMirror INSTANCE = new FilesMirror("intellij-eslint-mirror");
  }
}
