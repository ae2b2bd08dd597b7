/*
 * Resolves test-runner location URLs to PSI elements in JavaScript test files. getLocation hands
 * "file" URLs to the shared file provider. For "suite" and "test" URLs it splits the path into
 * dotted names and tries Jasmine, then QUnit, then Mocha TDD structures until one yields an
 * element. Each lookup first searches a file named by the URL's leading segment, when the provider
 * was built in that mode, and then falls back to files from the test-name index.
 * getTestLocationPath performs the same split for a proxy whose URL uses the test scheme.
 */
package com.intellij.javascript.testFramework.navigation;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.sm.FileUrlProvider;
import com.intellij.execution.testframework.sm.TestsLocationProviderUtil;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.javascript.testFramework.JsTestFileByTestNameIndex;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructure;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructureBuilder;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructure;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructureBuilder;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructure;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructureBuilder;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.javascript.testFramework.util.JsTestFqn;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single instance holds only the immutable file-path flag, so lookups keep no state between
 * calls.
 */
public class JSTestLocationProvider implements SMTestLocator {
  private static final String PROTOCOL_ID__TEST_SUITE = "suite";
  private static final String PROTOCOL_ID__TEST = "test";
  private static final String TEST_SCHEME_PREFIX = PROTOCOL_ID__TEST + "://";

  /**
   * When true, the first dotted segment of a location path is a test file path instead of a test
   * name; the no-argument constructor leaves it false.
   */
  private final boolean myLocationUrlStartsWithTestFilePath;

  public JSTestLocationProvider() {
    this(false);
  }

  public JSTestLocationProvider(boolean locationUrlStartsWithTestFilePath) {
    myLocationUrlStartsWithTestFilePath = locationUrlStartsWithTestFilePath;
  }

  @NotNull
  @Override
  public List<Location> getLocation(@NotNull String protocol,
                                    @NotNull String path,
                                    @NotNull Project project,
                                    @NotNull GlobalSearchScope scope) {
    // Left unassigned on the "file" branch because that branch returns directly.
    Location<?> location;
    if ("file".equals(protocol)) {
      return FileUrlProvider.INSTANCE.getLocation(protocol, path, project, scope);
    }
    else if (PROTOCOL_ID__TEST_SUITE.equals(protocol) || PROTOCOL_ID__TEST.equals(protocol)) {
      // The suite flag only changes the TDD lookup, where it decides whether the last name is a
      // test.
      boolean suite = PROTOCOL_ID__TEST_SUITE.equals(protocol);
      location = getTestLocation(project, path, suite);
    }
    else {
      // Any other protocol ends as an empty list, never null.
      location = null;
    }
    return location != null ? Collections.singletonList(location) : Collections.<Location>emptyList();
  }

  @Nullable
  private Location<?> getTestLocation(@NotNull Project project, @NotNull String locationData, boolean suite) {
    // Splits on '.' through EscapeUtils, so "Suite.case" gives ["Suite", "case"].
    List<String> path = EscapeUtils.split(locationData, '.');
    if (path.isEmpty()) {
      return null;
    }
    String testFilePath = null;
    List<String> names = path;
    if (myLocationUrlStartsWithTestFilePath) {
      // the first path segment is the test file path, the rest are test names
      testFilePath = ContainerUtil.getFirstItem(path);
      // With a single segment, names becomes empty and the check below returns null, so a bare
      // file path never resolves.
      names = path.subList(1, path.size());
    }

    // This check also lets the TDD branch assume at least one name when it takes the last index.
    if (names.isEmpty()) {
      return null;
    }

    // The first framework that finds a valid element wins, so a name that matches in several
    // frameworks resolves to Jasmine before QUnit and QUnit before TDD.
    PsiElement element = findFqnElement(project, new JsTestFqn(JSTestFileType.JASMINE, names), testFilePath, suite);
    if (element == null) {
      element = findFqnElement(project, new JsTestFqn(JSTestFileType.QUNIT, names), testFilePath, suite);
    }
    if (element == null) {
      element = findFqnElement(project, new JsTestFqn(JSTestFileType.TDD, names), testFilePath, suite);
    }
    return element != null ? PsiLocation.fromPsiElement(element) : null;
  }

  public boolean isLocationUrlStartedWithTestFilePath() {
    return myLocationUrlStartsWithTestFilePath;
  }

  @Nullable
  private static PsiElement findFqnElement(@NotNull Project project,
                                           @NotNull JsTestFqn testFqn,
                                           @Nullable String preferredTestFilePath,
                                           boolean suite) {
    // The index search uses the whole project scope, not the scope passed to getLocation.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    VirtualFile testFile = null;
    if (StringUtil.isNotEmpty(preferredTestFilePath)) {
      // Only the first suitable file is tried as the preferred file.
      List<VirtualFile> files = TestsLocationProviderUtil.findSuitableFilesFor(preferredTestFilePath, project);
      testFile = ContainerUtil.getFirstItem(files);
    }

    if (testFile != null) {
      PsiElement result = doFindFqnElement(project, testFqn, Collections.singletonList(testFile), suite);
      if (result != null) {
        return result;
      }
    }

    // Reached when there is no preferred file or it held no match; testFile is passed along and
    // may be null.
    List<VirtualFile> testFiles = JsTestFileByTestNameIndex.findFiles(testFqn, scope, testFile);
    return doFindFqnElement(project, testFqn, testFiles, suite);
  }

  @Nullable
  private static PsiElement doFindFqnElement(@NotNull Project project,
                                             @NotNull JsTestFqn testFqn,
                                             @NotNull List<VirtualFile> testFiles, boolean suite) {
    if (testFqn.getType() == JSTestFileType.JASMINE) {
      JasmineFileStructureBuilder builder = JasmineFileStructureBuilder.getInstance();
      for (VirtualFile file : testFiles) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof JSFile) {
          JasmineFileStructure jasmineFileStructure = builder.fetchCachedTestFileStructure((JSFile)psiFile);
          PsiElement element = jasmineFileStructure.findPsiElement(testFqn.getNames(), null);
          // The isValid check skips elements from a stale cached structure, and the search moves
          // on to the next file.
          if (element != null && element.isValid()) {
            return element;
          }
        }
      }
    }
    else if (testFqn.getType() == JSTestFileType.QUNIT) {
      QUnitFileStructureBuilder builder = QUnitFileStructureBuilder.getInstance();
      for (VirtualFile file : testFiles) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof JSFile) {
          QUnitFileStructure qunitFileStructure = builder.fetchCachedTestFileStructure((JSFile)psiFile);
          String testCaseName = ContainerUtil.getFirstItem(testFqn.getNames());
          // Only the first two names are used, as test case and test method; for ["Module", "t1",
          // "x"] the lookup is ("Module", "t1") and "x" is ignored.
          String testMethodName = testFqn.getNames().size() > 1 ? testFqn.getNames().get(1) : null;
          // With a single name, testMethodName is null and the lookup targets the test case
          // itself.
          if (testCaseName != null) {
            PsiElement element = qunitFileStructure.findPsiElement(testCaseName, testMethodName);
            if (element != null && element.isValid()) {
              return element;
            }
          }
        }
      }
    }
    else if (testFqn.getType() == JSTestFileType.TDD) {
      MochaTddFileStructureBuilder builder = MochaTddFileStructureBuilder.getInstance();
      for (VirtualFile file : testFiles) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof JSFile) {
          MochaTddFileStructure tddFileStructure = builder.fetchCachedTestFileStructure((JSFile)psiFile);
          // For a test URL every name but the last is a suite; ["outer", "inner", "works"] gives
          // suites ["outer", "inner"] and test "works". For a suite URL all names are suites and
          // the test name is null.
          List<String> suiteNames = suite ? testFqn.getNames() : testFqn.getNames().subList(0, testFqn.getNames().size() - 1);
          String testName = suite ? null : testFqn.getNames().get(testFqn.getNames().size() - 1);
          PsiElement element = tddFileStructure.findPsiElement(suiteNames, testName);
          if (element != null && element.isValid()) {
            return element;
          }
        }
      }
    }
    // Returned when no file yields a valid element or the type matches none of the three branches.
    return null;
  }

  @Nullable
  public static List<String> getTestLocationPath(@NotNull AbstractTestProxy proxy) {
    String locationUrl = proxy.getLocationUrl();
    if (locationUrl != null && locationUrl.startsWith(TEST_SCHEME_PREFIX)) {
      return EscapeUtils.split(locationUrl.substring(TEST_SCHEME_PREFIX.length()), '.');
    }
    return null;
  }
}
