package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructure;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructureBuilder;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructure;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructureBuilder;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registered test-file indexing handler tells a file's test style (Jasmine, then QUnit, then Mocha TDD) for the
 * index, and the QUnit and Mocha TDD structures find the calls a test name points at. The tree's parser makes no PSI
 * children from JS text here, so the files' calls are test elements in the shape the parser gives.
 */
class ToolsNoderunTest {
  private final Map<PsiElement, Map<String, Object>> answersOf = new HashMap<>();

  /** A call {@code qualifier.callee('name', ...)} whose callback body holds {@code body}; {@code callback} says whether it has one. */
  private JSCallExpression call(String qualifier, String callee, String name, boolean callback, PsiElement... body) {
    Map<String, Object> ref = new HashMap<>();
    ref.put("getReferenceName", callee);
    if (qualifier != null) ref.put("getQualifier", TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", qualifier)));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getStringValue", name));
    Map<String, Object> function = new HashMap<>();
    JSExpression functionElement = TestElements.of(JSExpression.class, function);
    Map<String, Object> answers = new HashMap<>();
    answers.put("getMethodExpression", TestElements.of(JSReferenceExpression.class, ref));
    answers.put("getArguments", callback ? new JSExpression[]{literal, functionElement} : new JSExpression[]{literal});
    if (callback) answers.put("getFirstChild", functionElement);
    linked(function, body);
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers);
    answersOf.put(call, answers);
    return call;
  }

  private void linked(Map<String, Object> parent, PsiElement... children) {
    if (children.length > 0) parent.put("getFirstChild", children[0]);
    for (int i = 1; i < children.length; i++) answersOf.get(children[i - 1]).put("getNextSibling", children[i]);
  }

  private JSFile file(VirtualFile virtualFile, PsiElement... statements) {
    Map<String, Object> answers = new HashMap<>();
    linked(answers, statements);
    answers.put("getViewProvider", TestElements.of(FileViewProvider.class, Map.of("getVirtualFile", virtualFile)));
    return TestElements.of(JSFile.class, answers);
  }

  private static VirtualFile local(String name, long length, VirtualFile parent) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull String getPath() { return (parent == null ? "" : parent.getPath()) + "/" + name; }
      @Override public VirtualFile getParent() { return parent; }
      @Override public boolean isInLocalFileSystem() { return true; }
      @Override public long getLength() { return length; }
    };
  }

  private static JSTestFileType indexedType(JSFile file) {
    FrameworkIndexingHandler handler = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(JsTestFileIndexingHandler.class::isInstance).findFirst().orElseThrow();
    JSFileCachedData data = new JSFileCachedData();
    handler.processFile(file, data);
    return data.getTestFileType();
  }

  @Test
  void theRegisteredHandlerTellsTheTestStyleOfLocalNonLibraryFilesOfAtMostOneMegabyte() {
    VirtualFile project = local("project", 0, null);
    VirtualFile qunitFile = local("math.test.js", 1024 * 1024, project);
    // QUnit.module('math'); QUnit.test('adds', function () {});
    JSFile qunit = file(qunitFile, call("QUnit", "module", "math", false), call("QUnit", "test", "adds", true));
    assertEquals(JSTestFileType.QUNIT, indexedType(qunit));
    // a plain test() call is a Jasmine-style spec too, and Jasmine goes first
    assertEquals(JSTestFileType.JASMINE, indexedType(file(qunitFile, call(null, "module", "math", false), call(null, "test", "adds", true))));
    // suite('empty', function () {}) is Mocha TDD alone
    assertEquals(JSTestFileType.TDD, indexedType(file(qunitFile, call(null, "suite", "empty", true))));
    assertNull(indexedType(file(qunitFile, call("foo", "test", "adds", true))));

    // skipped: a file over 1 MB, a file under node_modules, a file off the local disk, an in-memory copy with no original
    assertNull(indexedType(file(local("big.test.js", 1024 * 1024 + 1, project), call("QUnit", "test", "adds", true))));
    VirtualFile library = local("lib.test.js", 10, local("node_modules", 0, project));
    assertNull(indexedType(file(library, call("QUnit", "test", "adds", true))));
    assertNull(indexedType(file(new LightVirtualFile("math.test.js"), call("QUnit", "test", "adds", true))));
    // an in-memory copy is judged by its original
    LightVirtualFile copy = new LightVirtualFile("math.test.js");
    copy.setOriginalFile(qunitFile);
    assertEquals(JSTestFileType.QUNIT, indexedType(file(copy, call("QUnit", "test", "adds", true))));
  }

  @Test
  void qunitTestsBelongToTheirCallbackModuleElseToTheLastFlatModule() {
    // module('flat'); test('one'); module('nested', function () { test('two'); }); test('three');
    JSCallExpression one = call(null, "test", "one", true);
    JSCallExpression two = call(null, "test", "two", true);
    JSCallExpression nested = call(null, "module", "nested", true, two);
    JSCallExpression three = call(null, "test", "three", true);
    JSCallExpression flat = call(null, "module", "flat", false);
    QUnitFileStructure structure = QUnitFileStructureBuilder.getInstance()
      .buildTestFileStructure(file(local("a.js", 1, null), flat, one, nested, three));
    assertFalse(structure.isEmpty());
    assertSame(one, structure.findPsiElement("flat", "one"));
    assertSame(three, structure.findPsiElement("flat", "three"));
    assertSame(two, structure.findPsiElement("nested", "two"));
    assertSame(nested, structure.findPsiElement("nested", null));
    assertNull(structure.findPsiElement("nested", "three"));
    assertNull(structure.findPsiElement("other", null));
  }

  @Test
  void mochaTddNamesPickNestedSuitesAndATestInTheLastOne() {
    // suite('outer', function () { test('a'); suite('inner', function () { test('b'); }); });
    JSCallExpression b = call(null, "test", "b", true);
    JSCallExpression inner = call(null, "suite", "inner", true, b);
    JSCallExpression a = call(null, "test", "a", true);
    JSCallExpression outer = call(null, "suite", "outer", true, a, inner);
    MochaTddFileStructure structure = MochaTddFileStructureBuilder.getInstance().buildTestFileStructure(file(local("a.js", 1, null), outer));
    assertSame(b, structure.findPsiElement(List.of("outer", "inner"), "b"));
    assertSame(inner, structure.findPsiElement(List.of("outer", "inner"), null));
    assertSame(a, structure.findPsiElement(List.of("outer"), "a"));
    // a test name names a test, not a suite, and the suites must nest in that order
    assertNull(structure.findPsiElement(List.of("outer"), "inner"));
    assertNull(structure.findPsiElement(List.of("inner"), "b"));
    assertTrue(MochaTddFileStructureBuilder.getInstance().buildTestFileStructure(file(local("a.js", 1, null))).isEmpty());
  }
}
