/*
 * Checks that the Closure Linter annotator runs the configured gjslint executable on the editor
 * text and turns its report into per-line problems. When there is no path, the tool fails, or the
 * flag file is missing, it gives one file-level error instead. A shell script written into a
 * temporary directory acts as the executable. The lint helper wraps the text in an in-memory file
 * and a proxy PsiFile and hands both to the annotator that the inspection uses in batch mode.
 * Other tests call the report parser directly, round-trip the stored settings through XML and look
 * at the settings page's enabled state.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterDescriptor;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The Closure Linter runs the gjslint of the settings on the editor text and reads its report. */
class ToolsGjsLintTest {
  /** A gjslint stand-in: a shell script whose body sees the linted file as the last argument. */
  private static Path fakeGjsLint(Path dir, String body) throws IOException {
    Path script = dir.resolve("gjslint");
    // With no word list, "for last" loops over all positional parameters, so afterwards $last
    // holds the final argument, which is the path of the file being linted.
    Files.writeString(script, "#!/bin/sh\nfor last; do :; done\n" + body + "\n");
    // setExecutable returns false when the permission cannot be set; failing here gives a clearer
    // message than a confusing lint result later.
    assertTrue(script.toFile().setExecutable(true));
    return script;
  }

  private static JSLinterAnnotationResult<GjsLintState> lint(GjsLintState state, String text) {
    LightVirtualFile virtualFile = new LightVirtualFile("app.js");
    // The proxy answers getVirtualFile with the in-memory file and null for every other method, so
    // this helper works only while the annotator needs nothing else from the PsiFile.
    PsiFile psiFile = (PsiFile)Proxy.newProxyInstance(ToolsGjsLintTest.class.getClassLoader(), new Class<?>[]{PsiFile.class},
                                                      (proxy, method, args) -> "getVirtualFile".equals(method.getName()) ? virtualFile : null);
    // The default project is enough here; no real project is opened.
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The annotator the inspection runs in batch mode, as the descriptor's inspection gets it.
    GjsLintExternalAnnotator annotator = new GjsLintInspection().getExternalAnnotatorForBatchInspection();
    // The result carries either the parsed errors or a file-level error whose message explains why
    // no report was read.
    return annotator.annotate(JSLinterInput.create(project, psiFile, text, state));
  }

  @Test
  void gjslintReportBecomesTheFilesProblems(@TempDir Path dir) throws IOException {
    // The tool is a shell script, so the test is skipped rather than failed where /bin/sh cannot
    // run.
    assumeTrue(new File("/bin/sh").canExecute(), "no /bin/sh");
    // The flag file must exist, because a missing one is reported as an error (see the next test).
    // The script's case pattern accepts only "--flagfile=<this path>", then "--nobeep", then
    // "--jsdoc", in that order within the joined arguments. Anything else exits 2 with a message
    // on stderr.
    Path flags = Files.writeString(dir.resolve("flags.cfg"), "--strict\n");
    // Reports the missing semicolon of the line holding "var b" (as gjslint does), and fails on arguments it does not expect.
    Path gjslint = fakeGjsLint(dir,
      "case \"$*\" in *--flagfile=" + flags + "*--nobeep*--jsdoc*) ;; *) echo \"unexpected $*\" >&2; exit 2;; esac\n" +
      "n=$(grep -n 'var b' \"$last\" | cut -d: -f1)\n" +
      "echo \"----- FILE  :  $last -----\"\n" +
      "echo \"Line $n, E:0010: Missing semicolon at end of line\"\n" +
      "echo 'Found 1 errors, including 0 new errors, in 1 files (0 files OK).'\n" +
      "exit 1");
    // The config path is expected to reach the tool as --flagfile and the extra options to be
    // appended after --nobeep, matching the order the script checks.
    GjsLintState state = new GjsLintState.Builder()
      .setExecutablePath(gjslint.toString()).setConfigFilePath(flags.toString()).setExtraOptions("--jsdoc").build();

    JSLinterAnnotationResult<GjsLintState> result = lint(state, "var a = 1;\n\nvar b = 2\n");

    assertNotNull(result);
    // The message supplier runs only when the assertion fails, so getMessage is never called on a
    // null error.
    assertNull(result.getFileLevelError(), () -> result.getFileLevelError().getMessage());
    List<JSLinterError> errors = result.getErrors();
    // Exit status 1 together with a report still counts as a normal run. The "----- FILE" header
    // and the "Found 1 errors" summary add no entries, leaving exactly one.
    assertEquals(1, errors.size());
    assertEquals(3, errors.get(0).getRow());
    assertEquals("E:0010", errors.get(0).getCode());
    assertEquals("Missing semicolon at end of line", errors.get(0).getDescription());
  }

  @Test
  void missingExecutableOrFailingToolWarnAboutTheFile(@TempDir Path dir) throws IOException {
    assumeTrue(new File("/bin/sh").canExecute(), "no /bin/sh");
    // An empty Builder state has no executable path, so the annotator reports this before starting
    // any process.
    JSLinterAnnotationResult<GjsLintState> noExecutable = lint(new GjsLintState.Builder().build(), "var a;\n");
    assertEquals("Closure Linter: please specify the path to the gjslint executable", noExecutable.getFileLevelError().getMessage());

    // This script ignores its arguments, prints an import failure on stderr and exits 1 with no
    // report.
    Path gjslint = fakeGjsLint(dir, "echo 'ImportError: No module named closure_linter' >&2; exit 1");
    JSLinterAnnotationResult<GjsLintState> failed = lint(new GjsLintState.Builder().setExecutablePath(gjslint.toString()).build(), "var a;\n");
    // The stderr text becomes the file-level message, prefixed with "Closure Linter: ", and no
    // per-line errors are produced.
    assertEquals("Closure Linter: ImportError: No module named closure_linter", failed.getFileLevelError().getMessage());
    assertTrue(failed.getErrors().isEmpty());

    JSLinterAnnotationResult<GjsLintState> badFlags = lint(new GjsLintState.Builder().setExecutablePath(gjslint.toString())
                                                             .setConfigFilePath(dir.resolve("none.cfg").toString()).build(), "var a;\n");
    // A flag file path that does not exist gets its own message rather than the tool's output.
    assertEquals("Closure Linter: please correct the path to the flag file", badFlags.getFileLevelError().getMessage());
  }

  @Test
  void onlyErrorLinesOfTheReportCount() {
    // parseOutput is static, so the report format can be checked without running anything. Only
    // "Line N, CODE: description" lines yield errors, and a code may carry a minus sign, as in
    // E:-0002.
    List<JSLinterError> errors = GjsLintExternalAnnotator.parseOutput(
      "----- FILE  :  /p/a.js -----\n" +
      "Line 1, E:0110: Line too long (92 characters).\n" +
      "Line 12, E:-0002: Missing type in @param tag\n" +
      "Something else entirely\n" +
      "Found 2 errors, including 0 new errors, in 1 files (0 files OK).\n");
    assertEquals(2, errors.size());
    assertEquals(1, errors.get(0).getRow());
    assertEquals("Line too long (92 characters).", errors.get(0).getDescription());
    assertEquals(12, errors.get(1).getRow());
    assertEquals("E:-0002", errors.get(1).getCode());
  }

  @Test
  void theLintersListJoinsTheSettingsService() {
    // orElseThrow makes the test fail outright if no GjsLinterDescriptor is registered as an
    // extension.
    JSLinterDescriptor descriptor = JSLinterDescriptor.EP_NAME.getExtensionList().stream()
      .filter(d -> d instanceof GjsLinterDescriptor).findFirst().orElseThrow();
    assertEquals("Closure Linter", descriptor.getDisplayName());
    JSLinterConfiguration<?> configuration =
      JSLinterConfiguration.getInstance(ProjectManager.getInstance().getDefaultProject(), descriptor.getConfigurationClass());
    // assertSame on the class requires exactly GjsLintConfiguration, not a subclass, before the
    // cast below.
    assertSame(GjsLintConfiguration.class, configuration.getClass());
    GjsLintConfiguration gjs = (GjsLintConfiguration)configuration;
    GjsLintState state = new GjsLintState.Builder().setExecutablePath("/opt/gjslint").setExtraOptions("--strict").build();
    // The stored settings read back as the same state.
    assertEquals(state, gjs.fromXml(gjs.toXml(state)));
  }

  @Test
  void theSettingsPageEnablesItsFieldsAsTheStoredState() {
    GjsLintConfigurable page = new GjsLintConfigurable(ProjectManager.getInstance().getDefaultProject(), false);
    JComponent component = page.createComponent();
    // reset loads the stored state into the fields, so it must come after createComponent has
    // built them.
    page.reset();
    // The first child of the page holds the enable checkbox as its own first child; the second
    // child is the block of fields that follows the checkbox.
    JCheckBox enable = (JCheckBox)((JComponent)component.getComponent(0)).getComponent(0);
    assertEquals(enable.isSelected(), component.getComponent(1).isEnabled());
  }
}
