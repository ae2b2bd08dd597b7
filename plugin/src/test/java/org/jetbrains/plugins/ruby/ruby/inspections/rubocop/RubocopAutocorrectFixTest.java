/*
 * Checks how RubocopAutocorrectFix pulls corrected source out of rubocop's standard output and
 * writes it back to the file. The extraction tests pass ProcessOutput objects straight to
 * extractCorrectedText. The last test writes a shell script, gives it to an Sdk as the
 * interpreter's home path, opens the temporary directory as a project, runs the fix on the file's
 * PSI, and then reads the file back from disk.
 */
package org.jetbrains.plugins.ruby.ruby.inspections.rubocop;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.gem.RubyGemExecutionContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class RubocopAutocorrectFixTest {
  // What `rubocop -A --stdin test.rb` prints for "puts \"hi\"\n": the offenses, then the delimiter,
  // then the corrected source.
  private static final String RUBOCOP_STDOUT =
    "Inspecting 1 file\n" +
    "C\n" +
    "\n" +
    "Offenses:\n" +
    "\n" +
    "test.rb:1:1: C: [Corrected] Style/FrozenStringLiteralComment: Missing frozen string literal comment.\n" +
    "puts \"hi\"\n" +
    "^\n" +
    "test.rb:1:6: C: [Corrected] Style/StringLiterals: Prefer single-quoted strings when you don't need string interpolation or special symbols.\n" +
    "puts \"hi\"\n" +
    "     ^^^^\n" +
    "\n" +
    "1 file inspected, 2 offenses detected, 2 offenses corrected\n" +
    "====================\n" +
    "# frozen_string_literal: true\n" +
    "\n" +
    "puts 'hi'\n";

  @Test
  void correctedSourceFollowsTheDelimiter() {
    // Only the text after the delimiter line is kept, so the offense report is dropped, along with
    // the lines in it that quote the source.
    assertEquals("# frozen_string_literal: true\n\nputs 'hi'\n",
                 RubocopAutocorrectFix.extractCorrectedText(new ProcessOutput(RUBOCOP_STDOUT, "", 0)));
  }

  @Test
  void bareDelimiterAtTheStartAndMissingDelimiter() {
    // A delimiter on the very first line still counts and yields everything after it, while output
    // with no delimiter gives null.
    assertEquals("puts 1\n", RubocopAutocorrectFix.extractCorrectedText(new ProcessOutput("====================\nputs 1\n", "", 0)));
    assertNull(RubocopAutocorrectFix.extractCorrectedText(new ProcessOutput("1 file inspected, no offenses detected\n", "", 0)));
    // the delimiter counts only at a line start
    assertNull(RubocopAutocorrectFix.extractCorrectedText(new ProcessOutput("x ====================\nputs 1\n", "", 0)));
    // A null output gives null instead of throwing.
    assertNull(RubocopAutocorrectFix.extractCorrectedText(null));
  }

  @Test
  void theFixReplacesTheFileWithTheSourceRubocopCorrected(@TempDir Path dir) throws Exception {
    Path source = Files.writeString(dir.resolve("test.rb"), "puts \"hi\"\n");
    // stands in for the interpreter running "rubocop -a --stdin test.rb": it reads the source and corrects its string literals
    Path ruby = Files.writeString(dir.resolve("ruby"), "#!/bin/sh\nprintf '1 file inspected\\n====================\\n'\ntr '\"' \"'\"\n");
    // The fix has to launch this script, so the test stops here if the executable bit cannot be
    // set.
    assertTrue(ruby.toFile().setExecutable(true));
    // The home path points at the script itself, so the execution context built from this Sdk
    // starts the script.
    Sdk sdk = new Sdk() {
      @Override public @NotNull String getName() { return "ruby"; }
      @Override public String getHomePath() { return ruby.toString(); }
    };
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(source.toFile()));
    // The fix is given no editor and no second constructor argument; the file is its only input.
    new RubocopAutocorrectFix(new RubyGemExecutionContext("rubocop", sdk), null).invoke(project, null, file);
    // The script prints a header and the delimiter, then pipes the source through tr, which turns
    // "puts \"hi\"\n" into "puts 'hi'\n"; that text after the delimiter is what must end up on
    // disk.
    assertEquals("puts 'hi'\n", Files.readString(source));
  }
}
