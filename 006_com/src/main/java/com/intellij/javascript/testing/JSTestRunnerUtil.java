/*
 * Builds regular-expression strings matching full JavaScript test names, where a full name is a
 * suite path joined by single spaces. Names become JSTestNamePattern lists; each literal range is
 * regex-escaped, any other range becomes ".*", and the parts are joined with spaces and anchored.
 * buildTestNamesPattern first tries to take patterns from the cached Jasmine structure of the test
 * file, from the matched element up to its root, and falls back to treating the given names as
 * literals.
 */
package com.intellij.javascript.testing;

import com.intellij.javascript.testFramework.jasmine.AbstractJasmineElement;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructure;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructureBuilder;
import com.intellij.javascript.testFramework.util.JSTestNamePattern;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestRunnerUtil {
  private static final String NAME_SEP = " ";

  private JSTestRunnerUtil() {
  }

  public static @NotNull String getTestPattern(@NotNull List<String> testNames, boolean suite) {
    return getTestNamesPattern(Collections.singletonList(JSTestNamePattern.toLiteralList(testNames)), suite);
  }

  public static @NotNull String getTestsPattern(@NotNull Collection<List<String>> testNamesCollection, boolean suite) {
    final Collection<List<JSTestNamePattern>> testNamePatterns = ContainerUtil.map(
      testNamesCollection, testNames -> JSTestNamePattern.toLiteralList(testNames)
    );
    return getTestNamesPattern(testNamePatterns, suite);
  }

  private static @NotNull String getTestNamesPattern(@NotNull Collection<List<JSTestNamePattern>> testNamesCollection, boolean suite) {
    // Duplicate paths are removed only when there are several; LinkedHashSet keeps first-seen
    // order.
    if (testNamesCollection.size() > 1) {
      testNamesCollection = new LinkedHashSet<>(testNamesCollection);
    }
    List<String> patterns = ContainerUtil.map(testNamesCollection, testFqn -> {
      return StringUtil.join(ContainerUtil.map(testFqn, pattern -> createPattern(pattern)), NAME_SEP);
    });
    // An empty collection gives the fixed string "$^" instead of an anchored empty alternation.
    if (patterns.isEmpty()) {
      return "$^";
    }
    String pattern;
    if (patterns.size() == 1) {
      pattern = patterns.get(0);
    }
    else {
      pattern = "(" + StringUtil.join(patterns, "|") + ")";
    }
    // Example: names ["a.b", "c"] with suite false give "^a\.b c$"; with suite true the trailing
    // "$" becomes a space, so "^a\.b c " matches tests nested under that suite. Two single-name
    // paths a and b give "^(a|b)$".
    return "^" + pattern + (suite ? NAME_SEP : "$");
  }

  private static @NotNull String createPattern(@NotNull JSTestNamePattern namePattern) {
    StringBuilder builder = new StringBuilder();
    for (JSTestNamePattern.Range range : namePattern.getRanges()) {
      if (range instanceof JSTestNamePattern.Literal) {
        builder.append(escapeJavaScriptRegexp(((JSTestNamePattern.Literal)range).getLiteral()));
      }
      else {
        builder.append(".*");
      }
    }
    return builder.toString();
  }

  public static @NotNull String escapeJavaScriptRegexp(@NotNull String str) {
    // Backslash is listed first so the backslashes added for later characters are not escaped a
    // second time.
    return escapeJavaScriptRegexp(str, "\\.?*+^$[](){}|");
  }

  public static @NotNull String escapeJavaScriptRegexp(@NotNull String str, @NotNull String charsToEscape) {
    for (int i = 0; i < charsToEscape.length(); i++) {
      char ch = charsToEscape.charAt(i);
      // Each character is replaced across the whole string in turn; e.g. "a(b)" becomes "a\(b\)".
      str = str.replace(String.valueOf(ch), "\\" + ch);
    }
    return str;
  }

  public static @NotNull String buildTestNamesPattern(
    @NotNull Project project,
    @NotNull String testFilePath,
    @NotNull List<String> parsedTestNames,
    boolean suite
  ) {
    List<JSTestNamePattern> patterns = findTestNamesPatterns(project, testFilePath, parsedTestNames, suite);
    // Null means the file was not found, was not a JSFile, or held no matching Jasmine element.
    if (patterns == null) {
      patterns = JSTestNamePattern.toLiteralList(parsedTestNames);
    }
    return getTestNamesPattern(Collections.singletonList(patterns), suite);
  }

  private static @Nullable List<JSTestNamePattern> findTestNamesPatterns(
    @NotNull Project project,
    @NotNull String testFilePath,
    @NotNull List<String> parsedTestNames,
    boolean suite
  ) {
    LocalFileSystem fs = LocalFileSystem.getInstance();
    VirtualFile testFile = fs.findFileByPath(testFilePath);
    if (testFile == null) {
      return null;
    }
    JasmineFileStructureBuilder builder = JasmineFileStructureBuilder.getInstance();
    PsiFile psiFile = PsiManager.getInstance(project).findFile(testFile);
    if (psiFile instanceof JSFile) {
      JasmineFileStructure jasmineFileStructure = builder.fetchCachedTestFileStructure((JSFile)psiFile);
      AbstractJasmineElement jasmineElement = jasmineFileStructure.findJasmineElement(parsedTestNames, null);
      if (jasmineElement == null) {
        return null;
      }
      List<JSTestNamePattern> patterns = new ArrayList<>();
      // Walks from the matched element up through its parents, then reverses so the list runs
      // outermost suite first, matching the order of parsedTestNames.
      while (jasmineElement != null) {
        patterns.add(jasmineElement.getNamePattern());
        jasmineElement = jasmineElement.getParent();
      }
      Collections.reverse(patterns);
      return patterns;
    }
    return null;
  }
}
