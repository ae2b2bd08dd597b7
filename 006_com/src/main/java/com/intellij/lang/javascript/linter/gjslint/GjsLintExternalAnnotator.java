/*
 * Lints one JavaScript file with the gjslint program named in the settings. annotate first checks
 * the executable and flag-file paths, writes the input's text to a temporary copy, runs gjslint on
 * that copy with a 30-second limit, and deletes the copy in every case. The report is then parsed
 * line by line into errors. apply turns the errors into line-wide highlights. Setup problems,
 * timeouts, I/O failures and tool failures are shown as one file-level warning prefixed with the
 * linter's name.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterAnnotationsBuilder;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterStandardFixes;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the Closure Linter (gjslint) of the settings on a snapshot of the file's text and turns its report
 * ("Line N, E:CODE: message" lines under a "----- FILE : path -----" header) into linter errors. gjslint
 * reports lines only, so each error marks its whole line.
 */
public class GjsLintExternalAnnotator extends JSLinterExternalAnnotator<GjsLintState> {
  /**
   * Put in front of every message so users can tell which linter reported it.
   */
  private static final String PREFIX = "Closure Linter: ";
  private static final Pattern ERROR_LINE = Pattern.compile("^Line (\\d+), ([EW]):(-?\\d+): (.*)$");
  /**
   * 30000 ms is 30 s, the figure shown in the timeout warning.
   */
  private static final int TIMEOUT_MILLIS = 30000;

  /**
   * The batch instance is built with onTheFly false and shared by every batch run.
   */
  private static final GjsLintExternalAnnotator INSTANCE_FOR_BATCH_INSPECTION = new GjsLintExternalAnnotator(false);

  @NotNull
  public static GjsLintExternalAnnotator getInstanceForBatchInspection() {
    return INSTANCE_FOR_BATCH_INSPECTION;
  }

  public GjsLintExternalAnnotator() {
    this(true);
  }

  public GjsLintExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @NotNull
  @Override
  protected JSLinterConfigurable<GjsLintState> createSettingsConfigurable(@NotNull Project project) {
    return new GjsLintConfigurable(project, true);
  }

  @Override
  protected Class<GjsLintConfiguration> getConfigurationClass() {
    return GjsLintConfiguration.class;
  }

  @Override
  protected Class<GjsLintInspection> getInspectionClass() {
    return GjsLintInspection.class;
  }

  @Override
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    // Only files of the plain JavaScript file types are linted, not other JSFile dialects.
    return file instanceof JSFile && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult<GjsLintState> annotate(@NotNull JSLinterInput<GjsLintState> input) {
    GjsLintState state = input.getState();
    // A path made only of blanks counts as not set.
    String executable = state.getExecutablePath().trim();
    if (executable.isEmpty()) {
      return input.createFileLevelWarningResult(PREFIX + "please specify the path to the gjslint executable");
    }
    String configPath = state.getConfigFilePath().trim();
    // A relative flag-file path is resolved against the IDE process's working directory, not
    // against the project.
    if (!configPath.isEmpty() && !new File(configPath).isFile()) {
      return input.createFileLevelWarningResult(PREFIX + "please correct the path to the flag file");
    }
    // The linted text is the snapshot taken with the input, so unsaved changes are linted too.
    Path dir = null;
    try {
      // Each run gets its own temporary directory, so concurrent runs never write the same copy.
      dir = Files.createTempDirectory("gjslint");
      // The copy keeps the original file name, so gjslint sees the same name and extension.
      Path copy = dir.resolve(input.getVirtualFile().getName());
      Files.write(copy, input.getFileContent().getBytes(StandardCharsets.UTF_8));
      // runProcess waits for the process to end or for the timeout, and captures stdout and
      // stderr.
      ProcessOutput output = new CapturingProcessHandler(createCommandLine(state, copy.toString())).runProcess(TIMEOUT_MILLIS);
      if (output.isTimeout()) {
        // TIMEOUT_MILLIS / 1000 gives "30 s".
        return input.createFileLevelWarningResult(PREFIX + "timed out after " + TIMEOUT_MILLIS / 1000 + " s");
      }
      List<JSLinterError> errors = parseOutput(output.getStdout());
      // Errors give a non-zero exit code too; only one without any parsed error is a failure of the tool.
      if (errors.isEmpty() && output.getExitCode() != 0 && !StringUtil.isEmptyOrSpaces(output.getStderr())) {
        return input.createFileLevelWarningResult(PREFIX + output.getStderr().trim());
      }
      return JSLinterAnnotationResult.createLinterResult(input, errors, null);
    }
    catch (ExecutionException | IOException e) {
      // When the exception has no message, its class name is shown instead.
      return input.createFileLevelWarningResult(PREFIX + StringUtil.notNullize(e.getMessage(), e.getClass().getSimpleName()));
    }
    finally {
      // This runs for every return above too; dir stays null only when the directory could not be
      // created.
      deleteTree(dir);
    }
  }

  /** The gjslint command line for one file: the executable, the flag file, no beeping, the extra options, the file. */
  @NotNull
  static GeneralCommandLine createCommandLine(@NotNull GjsLintState state, @NotNull String filePath) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(state.getExecutablePath().trim());
    File file = new File(filePath);
    // The working directory becomes the temporary directory that holds the copy.
    if (file.getParentFile() != null) {
      commandLine.setWorkDirectory(file.getParentFile());
    }
    String configPath = state.getConfigFilePath().trim();
    if (!configPath.isEmpty()) {
      // The flag file is passed only when one is set; it was checked to exist in annotate.
      commandLine.addParameter("--flagfile=" + configPath);
    }
    // The extra options follow the fixed flags, so they can add flags after them.
    commandLine.addParameter("--nobeep");
    String extraOptions = state.getExtraOptions().trim();
    if (!extraOptions.isEmpty()) {
      // ParametersList.parse splits the string into arguments and keeps quoted parts together.
      commandLine.addParameters(Arrays.asList(ParametersList.parse(extraOptions)));
    }
    // The file comes last, after all options.
    commandLine.addParameter(filePath);
    return commandLine;
  }

  /**
   * Reads gjslint's report: every "Line N, E:CODE: message" line is an error at row N (counted from 1) with
   * the code as its rule; file headers, the summary and other lines are skipped.
   */
  @NotNull
  public static List<JSLinterError> parseOutput(@NotNull String stdout) {
    List<JSLinterError> errors = new ArrayList<>();
    for (String line : StringUtil.splitByLines(stdout)) {
      // Surrounding blanks are trimmed before matching, so indented report lines still match.
      Matcher matcher = ERROR_LINE.matcher(line.trim());
      if (matcher.matches()) {
        int row = Integer.parseInt(matcher.group(1));
        // The kind and the number are joined into a code such as "E:0110".
        String code = matcher.group(2) + ":" + matcher.group(3);
        // gjslint gives no column, so the column is fixed at 1; the highlight covers the whole
        // line.
        errors.add(new JSLinterError(row, 1, matcher.group(4).trim(), code, null));
      }
    }
    return errors;
  }

  private static void deleteTree(@Nullable Path dir) {
    if (dir == null) return;
    // Only the files directly in the directory are deleted, which is enough because a run writes
    // exactly one file there.
    File[] children = dir.toFile().listFiles();
    if (children != null) {
      for (File child : children) {
        //noinspection ResultOfMethodCallIgnored
        child.delete();
      }
    }
    //noinspection ResultOfMethodCallIgnored
    dir.toFile().delete();
  }

  @Override
  public void apply(@NotNull PsiFile file,
                    @Nullable JSLinterAnnotationResult<GjsLintState> annotationResult,
                    @NotNull AnnotationHolder holder) {
    // A null result means nothing to show.
    if (annotationResult == null) return;
    // Line granularity makes each error highlight its whole line, since the parsed errors carry no
    // real column.
    new JSLinterAnnotationsBuilder<GjsLintState>(file, annotationResult, holder, new GjsLintConfigurable(file.getProject(), true), PREFIX,
                                                 GjsLintInspection.class, new JSLinterStandardFixes())
      .setHighlightingGranularity(HighlightingGranularity.line)
      .apply();
  }
}
