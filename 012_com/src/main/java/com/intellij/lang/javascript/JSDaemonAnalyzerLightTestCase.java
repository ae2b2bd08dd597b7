/*
 * Base class for light JavaScript and TypeScript highlighting tests. Its setUp enables a fixed set
 * of inspections for every test and, by default, turns on an assertion for detached overload
 * substitutions. Tests then run, optionally type a character or invoke an intention found by its
 * message, and compare the result with a test-data file named after the test with an "_after"
 * suffix. That comparison reads the expected highlighting markers from the file text, checks them
 * against the fixture's highlighting, and then checks the fixture's text against the text left
 * once the markers are removed.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.daemon.impl.analysis.XmlUnboundNsPrefixInspection;
import com.intellij.codeInsight.daemon.impl.analysis.XmlUnresolvedReferenceInspection;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.htmlInspections.RequiredAttributesInspection;
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.inspections.JSAnnotatorInspection;
import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection;
import com.intellij.lang.javascript.inspections.JSClosureCompilerSyntaxInspection;
import com.intellij.lang.javascript.inspections.JSCommentMatchesSignatureInspection;
import com.intellij.lang.javascript.inspections.JSConstantReassignmentInspection;
import com.intellij.lang.javascript.inspections.JSDeprecatedSymbolsInspection;
import com.intellij.lang.javascript.inspections.JSDuplicatedDeclarationInspection;
import com.intellij.lang.javascript.inspections.JSFileReferencesInspection;
import com.intellij.lang.javascript.inspections.JSIncompatibleTypesComparisonInspection;
import com.intellij.lang.javascript.inspections.JSLastCommaInArrayLiteralInspection;
import com.intellij.lang.javascript.inspections.JSLastCommaInObjectLiteralInspection;
import com.intellij.lang.javascript.inspections.JSObjectNullOrUndefinedInspection;
import com.intellij.lang.javascript.inspections.JSPotentiallyInvalidConstructorUsageInspection;
import com.intellij.lang.javascript.inspections.JSPotentiallyInvalidTargetOfIndexedPropertyAccess;
import com.intellij.lang.javascript.inspections.JSPotentiallyInvalidUsageOfClassThisInspection;
import com.intellij.lang.javascript.inspections.JSPotentiallyInvalidUsageOfThisInspection;
import com.intellij.lang.javascript.inspections.JSReferencingMutableVariableFromClosureInspection;
import com.intellij.lang.javascript.inspections.JSSuspiciousTypeGuardInspection;
import com.intellij.lang.javascript.inspections.JSUndeclaredVariableInspection;
import com.intellij.lang.javascript.inspections.JSUndefinedPropertyAssignmentInspection;
import com.intellij.lang.javascript.inspections.JSUnnecessarySemicolonInspection;
import com.intellij.lang.javascript.inspections.JSValidateJSDocInspection;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.inspections.JSXUnresolvedComponentInspection;
import com.intellij.lang.javascript.modules.JSImportHighlightingAndCompletionLightTestBase;
import com.intellij.lang.javascript.modules.JSImportTestUtil;
import com.intellij.lang.typescript.inspections.TypeScriptDuplicateUnionOrIntersectionTypeInspection;
import com.intellij.lang.typescript.inspections.TypeScriptJSXUnresolvedComponentInspection;
import com.intellij.lang.typescript.inspections.TypeScriptRedundantGenericTypeInspection;
import com.intellij.lang.typescript.inspections.TypeScriptUnresolvedReferenceInspection;
import com.intellij.lang.typescript.inspections.TypeScriptValidateGenericTypesInspection;
import com.intellij.lang.typescript.inspections.TypeScriptValidateTypesInspection;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.StreamUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.EditorTestUtil;
import com.intellij.testFramework.ExpectedHighlightingData;
import com.intellij.testFramework.InspectionsKt;
import com.intellij.testFramework.VfsTestUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.testFramework.utils.coroutines.CoroutinesTestUtilKt;
import com.intellij.xml.util.XmlDuplicatedIdInspection;
import com.intellij.xml.util.XmlInvalidIdInspection;
import com.ixretro.inspectjs.confusing.PointlessBooleanExpressionJSInspection;
import com.ixretro.inspectjs.validity.UnreachableCodeJSInspection;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply test data and extension through the base class; the helpers here turn a test
 * name into "<testDataPath>/<TestName><suffix>.<extension>" and check against that file.
 */
public abstract class JSDaemonAnalyzerLightTestCase extends JSDaemonAnalyzerLightTestCaseBase {
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after super.setUp, since it uses myFixture, and enables the list built by
    // defaultInspections.
    myFixture.enableInspections(defaultInspections());
    if (useDetachAssertion()) {
      // Tied to the test root disposable, so the assertion lasts only for the current test.
      TypeScriptOverloadContextualType.setAssertOnDetachedSubstitution(getTestRootDisposable());
    }
  }

  /**
   * The value is passed as checkWarning to checkHighlightByFile for after-file checks; with false,
   * the after file's warning markers are not checked.
   */
  protected boolean checkWarningForAfterFile() {
    return false;
  }

  protected boolean useDetachAssertion() {
    return true;
  }

  /**
   * defaultTest from the base class runs first, then c is typed at the caret of the fixture's
   * editor, and the result is compared with the after file.
   */
  public void defaultTestWithTyping(char c) {
    defaultTest();
    EditorTestUtil.performTypingAction(myFixture.getEditor(), c);
    checkAfterHighlighting();
  }

  public void checkAfterHighlighting() {
    checkHighlightingByRelativePath(getDefaultAfterPath());
  }

  @NotNull
  protected String getDefaultAfterPath() {
    // Example: test data path "/data", test name "Foo" and extension "js" give
    // "/data/Foo_after.js"; false keeps the test name's first letter as it is.
    String s = getTestDataPath() + "/" + getTestName(false) + "_after." + getExtension();
    return s;
  }

  /**
   * Despite its name, the path is used as it stands by LocalFileSystem.findFileByPath, so callers
   * here build it from getTestDataPath.
   */
  protected void checkHighlightingByRelativePath(String path) {
    checkHighlightByFile(myFixture, path, checkWarningForAfterFile());
  }

  /**
   * Overloads without content read the file with loadText; those without checkWarning pass false.
   */
  public static void checkHighlightByFile(CodeInsightTestFixture fixture, @NonNls String relativePath) {
    checkHighlightByFile(fixture, relativePath, loadText(relativePath));
  }

  public static void checkHighlightByFile(CodeInsightTestFixture fixture, @NonNls String relativePath, boolean checkWarning) {
    checkHighlightByFile(fixture, relativePath, loadText(relativePath), checkWarning);
  }

  public static void checkHighlightByFile(CodeInsightTestFixture fixture, @NonNls String relativePath, @NonNls final String content) {
    checkHighlightByFile(fixture, relativePath, content, false);
  }

  public static void checkHighlightByFile(CodeInsightTestFixture fixture,
                                          @NonNls String relativePath,
                                          @NonNls final String content,
                                          boolean checkWarning) {

    // The assert is active only when assertions are enabled; otherwise a missing file fails later
    // with a NullPointerException.
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(relativePath);
    assert virtualFile != null;
    // Stores this file's path under the test-data key of the fixture's file before checking, so the
    // fixture can relate the document back to this test-data file.
    fixture.getFile().getVirtualFile().putUserData(VfsTestUtil.TEST_DATA_FILE_PATH, FileUtil.toSystemDependentName(virtualFile.getPath()));
    // The path is stored in the test-data key on the fixture file's virtual file, so the fixture
    // can relate the document to this test-data file.
    checkHighlightingByText(fixture, content, checkWarning);
  }

  public static void checkHighlightingByText(CodeInsightTestFixture fixture, @NonNls String expectedContent, boolean checkWarning) {
    // Line separators are normalized before markers are read, so offsets in the expected text
    // match the fixture document whatever line endings the file has.
    DocumentImpl doc = new DocumentImpl(StreamUtil.convertSeparators(expectedContent));
    // Both boolean flags come from checkWarning, and the last flag is always false.
    final ExpectedHighlightingData data = new ExpectedHighlightingData(
      doc, checkWarning, checkWarning, false);

    // init must run before the check; it reads the expected markers from doc, so doc.getText()
    // afterwards is the text the fixture file must match.
    data.init();
    ((CodeInsightTestFixtureImpl)fixture).collectAndCheckHighlighting(data);
    fixture.checkResult(doc.getText());
  }

  @NotNull
  protected static String loadText(String relativePath) {
    try {
      // FileReader decodes with the platform default charset.
      final FileReader reader = new FileReader(relativePath);
      final String text = FileUtil.loadTextAndClose(reader);
      return text;
    }
    catch (IOException e) {
      // The IOException is wrapped in an unchecked Error, so callers need not declare it, and a
      // missing file fails the test at once.
      throw new Error(e);
    }
  }

  /**
   * checkPreview, taken from the base class, decides whether the intention's preview is also
   * checked.
   */
  protected void findAndInvokeIntentionAction(final String message) {
    JSImportTestUtil.findAndInvokeIntentionAction(
      this.myFixture,
      message,
      checkPreview()
    );
  }

  /**
   * The action is found by its display message, and the result is compared with the after file for
   * the given extension.
   */
  protected void invokeActionAndCheckAfterFile(@NotNull final String action, @NotNull final String extension) {
    findAndInvokeIntentionAction(action);
    checkAfterFile(extension);
  }

  /**
   * Goes through the afterName overload, so it waits for the imports coroutine scope and uses
   * checkWarningForAfterFile.
   */
  protected void checkAfterFile(final String extension) {
    checkAfterFile(extension, "_after");
  }

  /**
   * Unlike the other overloads, this one does not wait for the imports coroutine scope, and it
   * uses the caller's checkWarning instead of checkWarningForAfterFile.
   */
  protected void checkAfterFile(final String extension, boolean checkWarning) {
    final String newText = getTestName(false) + "_after." + extension;

    checkHighlightByFile(myFixture, getTestDataPath() + "/" + newText, checkWarning);
  }

  protected void checkAfterFile(@NotNull final String extension, @NotNull final String afterName) {
    // Blocks until work in the project's imports coroutine scope has run, so changes made in the
    // background by an intention are in the file before it is compared.
    CoroutinesTestUtilKt.waitCoroutinesBlocking(JSImportsCoroutineScope.get(getProject()));
    // Example: test "Foo", afterName "_after2" and extension "ts" give "Foo_after2.ts".
    String newText = getTestName(false) + afterName + "." + extension;
    checkHighlightingByRelativePath(getTestDataPath() + "/" + newText);
  }

  @NotNull
  public static List<LocalInspectionTool> configureDefaultLocalInspectionTools() {
    // The list is copied into an ArrayList because Arrays.asList is fixed-size, and the add calls
    // below would throw UnsupportedOperationException on it.
    List<LocalInspectionTool> tools = new ArrayList<>(Arrays.asList(JSImportHighlightingAndCompletionLightTestBase.defaultModuleInspections()));
    tools.add(new RequiredAttributesInspection());
    tools.add(new JSConstantReassignmentInspection());
    tools.add(new JSValidateTypesInspection());
    tools.add(new JSIncompatibleTypesComparisonInspection());
    tools.add(new JSCheckFunctionSignaturesInspection());
    tools.add(new JSValidateJSDocInspection());
    tools.add(new JSUndeclaredVariableInspection());
    tools.add(new XmlDuplicatedIdInspection());
    tools.add(new XmlInvalidIdInspection());
    tools.add(new XmlUnboundNsPrefixInspection());
    tools.add(new XmlUnresolvedReferenceInspection());
    tools.add(new JSPotentiallyInvalidConstructorUsageInspection());
    tools.add(new JSUnnecessarySemicolonInspection());
    tools.add(new JSLastCommaInArrayLiteralInspection());
    tools.add(new JSLastCommaInObjectLiteralInspection());
    tools.add(new JSReferencingMutableVariableFromClosureInspection());
    tools.add(new JSPotentiallyInvalidUsageOfThisInspection());
    tools.add(new JSPotentiallyInvalidUsageOfClassThisInspection());
    tools.add(new JSPotentiallyInvalidTargetOfIndexedPropertyAccess());
    tools.add(new JSUndefinedPropertyAssignmentInspection());
    tools.add(new JSClosureCompilerSyntaxInspection());
    tools.add(new JSCommentMatchesSignatureInspection());
    tools.add(new JSFileReferencesInspection());
    tools.add(new JSAnnotatorInspection());
    tools.add(new UnreachableCodeJSInspection());
    tools.add(new JSXUnresolvedComponentInspection());
    tools.add(new TypeScriptValidateTypesInspection());
    tools.add(new TypeScriptUnresolvedReferenceInspection());
    tools.add(new TypeScriptDuplicateUnionOrIntersectionTypeInspection());
    tools.add(new PointlessBooleanExpressionJSInspection());
    tools.add(new TypeScriptValidateGenericTypesInspection());
    tools.add(new TypeScriptRedundantGenericTypeInspection());
    tools.add(new TypeScriptJSXUnresolvedComponentInspection());
    tools.add(new JSSuspiciousTypeGuardInspection());
    tools.add(new JSObjectNullOrUndefinedInspection());
    // A new mutable list is returned on each call, so callers such as defaultInspections can add
    // to it without affecting other tests.
    return tools;
  }

  public static LocalInspectionTool @NotNull [] defaultInspections() {
    List<LocalInspectionTool> localInspectionTools = configureDefaultLocalInspectionTools();

    // These two inspections are added only here, so callers of
    // configureDefaultLocalInspectionTools do not get them.
    localInspectionTools.add(new JSDeprecatedSymbolsInspection());
    localInspectionTools.add(new JSDuplicatedDeclarationInspection());
    // EMPTY_ARRAY only supplies the element type; toArray allocates an array of the right size.
    final LocalInspectionTool[] localInspectionToolsArray = localInspectionTools.toArray(LocalInspectionTool.EMPTY_ARRAY);
    return localInspectionToolsArray;
  }

  protected void enableCheckGuessedTypes() {
    // A separate instance with myCheckGuessedTypes set to true is enabled for the current project
    // and kept until the test root disposable is disposed; it is meant to be called inside a test,
    // after setUp.
    final JSCheckFunctionSignaturesInspection tool = new JSCheckFunctionSignaturesInspection();
    tool.myCheckGuessedTypes = true;
    InspectionsKt.enableInspectionTool(getProject(), tool, getTestRootDisposable());
  }
}
