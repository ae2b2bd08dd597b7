/*
 * Checks object-literal methods in .js and .ts files that are written to a temporary directory and
 * opened as a project. It covers their PSI shape and how a call resolves, the type the registered
 * Show Type Info action gives for a call, and the ES6ShorthandObjectProperty inspection with its
 * two fixes. It also follows a getter through its stub and back. Every test gets its PSI from
 * file(), and the JavaScript file types must be registered in the @BeforeAll hook before any text
 * is parsed. The inspection test changes the file through fixes, so its assertions read the text
 * back from disk.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6FunctionPropertyStubImpl;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Methods written in object literals ({ foo() {} }), in JavaScript and TypeScript files on disk, through the registered jobs. */
class ObjectLiteralMethodsOnDiskTest {
  /**
   * JUnit gives each test a fresh directory, and file() opens that directory as the project root,
   * so tests never see each other's files.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once for the class, before any test calls file() and parses text.
    JSFileTypesForTests.register();
  }

  /**
   * Writes the text under the given name, replacing any earlier file of that name, then opens the
   * directory as a project and looks the path up through the local file system to get its PSI
   * file.
   */
  private PsiFile file(String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    return PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  @ParameterizedTest
  @ValueSource(strings = {"a.js", "a.ts"})
  void aMethodIsAFunctionAndAPropertyThatItsUseResolvesTo(String name) throws Exception {
    // foo is a plain method, bar a plain value that yields no function, and size a getter; the
    // second literal's method is named get, which is the edge case asserted below.
    String text = "const o = { foo(a) { return a; }, bar: 1, get size() { return 2; } };\no.foo(2);\nconst p = { get() { return 1; } };\n";
    PsiFile file = file(name, text);
    // Children come in document order, so index 0 is foo, 1 is size and 2 is get; bar: 1 adds
    // nothing to the list.
    List<JSFunction> functions = List.copyOf(PsiTreeUtil.findChildrenOfType(file, JSFunction.class));
    assertEquals(List.of("foo SIMPLE", "size GETTER", "get SIMPLE"), functions.stream().map(f -> f.getName() + " " + f.getKind()).toList());
    assertTrue(functions.stream().allMatch(JSFunctionProperty.class::isInstance));
    // the method named get is no accessor: its name is the keyword itself
    assertFalse(functions.get(2).isGetProperty());
    // findElementAt gives the leaf at the start of "foo(2)", the identifier foo; climbing to the
    // enclosing reference gives o.foo, which must resolve to the very same JSFunction instance
    // found above.
    JSReferenceExpression use = PsiTreeUtil.getParentOfType(file.findElementAt(text.indexOf("foo(2)")), JSReferenceExpression.class);
    assertSame(functions.get(0), use.resolve());
  }

  @Test
  void aQuotedNumericOrKeywordNameIsTheMethodsNameAndTheAccessorKeywordIsNot() throws Exception {
    // The quoted 'q' is named q without quotes, 1 and delete keep their text, and the async and
    // set keywords are not part of the names go and v.
    PsiFile file = file("a.js", "const o = { 'q'() {}, 1() {}, delete() {}, async go() {}, set v(x) {} };\n");
    // A method without a name identifier maps to null, so it would show as null in the list and
    // break the equality.
    assertEquals(List.of("q", "1", "delete", "go", "v"),
                 PsiTreeUtil.findChildrenOfType(file, JSFunction.class).stream().map(f -> f.getNameIdentifier() == null ? null : f.getName()).toList());
  }

  /** The registered Show Type Info action on the selected call. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', textBlock = """
    a.js | five() { return 5; }         | Number
    a.ts | five(): number { return 5; } | number
    """)
  void theTypeOfAMethodCallIsWhatTheMethodReturns(String name, String method, String expected) throws Exception {
    // Makes sure the action registered under the id JSShowTypeInfo is the class whose static
    // helper is called at the end.
    assertInstanceOf(JSShowTypeInfoAction.class, com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction("JSShowTypeInfo"));
    String text = "const o = { " + method + " };\nlet n = o.five();\n";
    PsiFile file = file(name, text);
    Project project = file.getProject();
    // The selection spans exactly "o.five()", eight characters from its first index, so the type
    // asked for is that of the whole call.
    int start = text.indexOf("o.five()");
    // The selection model is given as a map from method names to answers: a selection exists, and
    // it has the start and end computed above.
    SelectionModel selection = TestElements.of(SelectionModel.class, Map.of("hasSelection", true, "getSelectionStart", start,
                                                                            "getSelectionEnd", start + "o.five()".length()));
    // The editor hands over the file's document, the project, the selection above and a caret at
    // the start of the call.
    Editor editor = TestElements.of(Editor.class, Map.of("getDocument", PsiDocumentManager.getInstance(project).getDocument(file),
                                                         "getProject", project, "getSelectionModel", selection,
                                                         "getCaretModel", TestElements.of(CaretModel.class, Map.of("getOffset", start))));
    // Per the CSV rows, the JavaScript method gives Number and the TypeScript method with the
    // declared ": number" gives number.
    assertEquals(expected, JSShowTypeInfoAction.getExpressionTypeText(editor));
  }

  /**
   * Finds the ES6ShorthandObjectProperty inspection among the registered localInspection
   * extensions by its shortName attribute and creates it; orElseThrow fails the test if it is not
   * registered. Every PSI element of the file is then passed to its visitor, and whatever the
   * holder collected is returned.
   */
  private List<ProblemDescriptor> problems(PsiFile file) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    LocalInspectionTool inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> "ES6ShorthandObjectProperty".equals(r.attributes.get("shortName"))).map(r -> (LocalInspectionTool)registry.getInstance(r))
      .findFirst().orElseThrow();
    // Both the holder and buildVisitor run in on-the-fly mode.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(file.getProject()), file, true);
    PsiElementVisitor visitor = inspection.buildVisitor(holder, true);
    // Every descendant of the file is visited here, so the visitor itself does not need to recurse
    // to reach each property.
    for (PsiElement element : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) element.accept(visitor);
    return holder.getResults();
  }

  /**
   * Picks a fix by its display name, failing if none matches, and runs it inside a write command,
   * since the fix changes PSI.
   */
  private static void apply(ProblemDescriptor problem, String fixName) {
    Project project = problem.getStartElement().getProject();
    var fix = List.of(problem.getFixes()).stream().filter(f -> f.getName().equals(fixName)).findFirst().orElseThrow();
    WriteCommandAction.runWriteCommandAction(project, () -> fix.applyFix(project, problem));
  }

  @ParameterizedTest
  @ValueSource(strings = {"a.js", "a.ts"})
  void replaceWithAMethodRewritesEachFunctionValueAndTheExpandFixWritesOneBack(String name) throws Exception {
    // add and neg hold function expressions and should be reported; k: 1 holds a number and must
    // not be.
    PsiFile file = file(name, "const calc = {\n  add: function (a, b) { return a + b; },\n  neg: function (a) { return -a; },\n  k: 1\n};");
    List<ProblemDescriptor> found = problems(file);
    // The reported element's text is the property name, so the list shows which properties were
    // found, in document order.
    assertEquals(List.of("add", "neg"), found.stream().map(p -> p.getStartElement().getText()).toList());
    // The fixes run one after another on descriptors from a single pass, so the neg fix runs after
    // add has already been rewritten.
    for (ProblemDescriptor problem : found) apply(problem, "Replace with a method");
    // Both function values have become methods with the same parameters and bodies, and k is
    // unchanged.
    assertEquals("const calc = {\n  add(a, b) { return a + b; },\n  neg(a) { return -a; },\n  k: 1\n};", Files.readString(dir.resolve(name)));

    // the expand fix is offered on each method (a JSFunctionProperty)
    ProblemDescriptor add = problems(file).stream()
      .filter(p -> p.getStartElement() instanceof JSFunctionProperty method && "add".equals(method.getName())).findFirst().orElseThrow();
    // A fresh pass over the rewritten file reports add as a method, and expanding it restores only
    // add to the key-and-function form, leaving neg as a method.
    apply(add, "Expand shorthand property");
    assertEquals("const calc = {\n  add: function (a, b) { return a + b; },\n  neg(a) { return -a; },\n  k: 1\n};", Files.readString(dir.resolve(name)));
  }

  @Test
  void theElementTypeKeepsAGetterInItsStubAndMakesTheMethodBackFromIt() throws Exception {
    // A getter is used so that the round trip has to keep the accessor flag.
    ES6FunctionProperty getter = PsiTreeUtil.findChildOfType(file("a.js", "const o = { get size() { return 2; } };\n"), ES6FunctionProperty.class);
    assertSame(ES6ElementTypes.FUNCTION_PROPERTY, getter.getNode().getElementType());
    // The stub is made with no parent, written into memory and read back from those bytes by the
    // same element type.
    ES6FunctionPropertyStub<ES6FunctionProperty> written = ES6ElementTypes.FUNCTION_PROPERTY.createStub(getter, null);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ((JSStubBase<?>)written).serialize(new StubOutputStream(bytes));
    ES6FunctionPropertyStubImpl read = (ES6FunctionPropertyStubImpl)
      ES6ElementTypes.FUNCTION_PROPERTY.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);

    // The element made from the read stub is backed by that stub (getStub returns it), so the
    // answers checked below come from the stub's fields.
    ES6FunctionProperty psi = read.createPsi();
    assertSame(read, ((ES6FunctionPropertyImpl)psi).getStub());
    assertTrue(psi.isGetProperty());
    // The method is public, has a static context and has no namespace, explicit or otherwise.
    assertEquals(JSAttributeList.AccessType.PUBLIC, psi.getAccessType());
    assertEquals(JSContext.STATIC, psi.getJSContext());
    assertNull(psi.getNamespace());
    assertFalse(psi.isNamespaceExplicitlyDeclared());
  }
}
