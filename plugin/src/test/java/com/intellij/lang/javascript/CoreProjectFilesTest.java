/*
 * Writes JavaScript and TypeScript sources into a JUnit temporary directory, opens it as a
 * project, and reads each file back as PSI through PsiManager. It then checks dialect, package and
 * module resolution, reference resolution, rename, find usages, completion and parse errors. Each
 * file() call writes the file to disk and looks it up through the local file system. Files written
 * after a PsiFile was taken are still found by a later resolve, rename or search, as several tests
 * rely on. rename() follows the host's order: collect references, wrap them as usages, then rename
 * inside a write command. The assertions read the files back from disk. Parameterised sources
 * carry a literal "\n" that becomes a line break before writing.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.completion.JSTypeNameByFileNameCompletionContributor;
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.javascript.JavaScriptCssReferenceContributor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.usageView.UsageInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** JavaScript files written to a project directory, read through the manager as the host reads them. */
class CoreProjectFilesTest {
  /**
   * A fresh directory for each test, so files from one test never reach another.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void registerFileTypes() {
    JSFileTypesForTests.register();
  }

  private PsiFile file(String path, String text) throws IOException {
    Path file = dir.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    // The project is opened on the temporary directory and the file is found through the local
    // file system, as the host would find a file on disk.
    return PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(file.toFile()));
  }

  @Test
  void aJavaScriptFileIsOfTheDialectItsViewProviderFactoryGives() throws IOException {
    // A .js file read from disk gets the ECMAScript 6 dialect, the one the view provider factory
    // picks for plain JavaScript.
    assertSame(ECMA6LanguageDialect.INSTANCE, file("a.js", "var a = 1;").getLanguage());
  }

  @Test
  void aPackageImportLooksInEveryNodeModulesFolderUpTheTreeAndEnds() throws IOException {
    file("node_modules/lodash/package.json", "{\"name\": \"lodash\"}");
    // Two node_modules folders: app/node_modules is nearer to app/src/a.js, and the root one is
    // further up the tree.
    file("app/node_modules/other/package.json", "{\"name\": \"other\"}");
    ES6FromClause from = PsiTreeUtil.findChildOfType(file("app/src/a.js", "import _ from 'lodash';\n"), ES6FromClause.class);
    // The first reference of the from clause is the file reference for 'lodash'.
    FileReference lodash = (FileReference)from.getReferences()[0];
    // The timeout fails the test if the upward walk through parent folders never ends.
    Collection<PsiFileSystemItem> contexts =
      assertTimeoutPreemptively(Duration.ofSeconds(30), () -> lodash.getFileReferenceSet().getDefaultContexts());
    List<String> nodeModules = contexts.stream().map(c -> c.getVirtualFile().getPath()).filter(p -> p.endsWith("/node_modules")).toList();
    // Backslashes are turned into slashes so that the expected paths match virtual file paths on
    // Windows as well.
    String root = dir.toString().replace('\\', '/');
    // Only the node_modules contexts are compared. They come nearest first, app/node_modules
    // before the root one, and there are no others.
    assertEquals(List.of(root + "/app/node_modules", root + "/node_modules"), nodeModules);
    assertTimeoutPreemptively(Duration.ofSeconds(30), from::resolveReferencedElements);
  }

  @Test
  void aNamespaceExportIsImportedByItsNameAndItsMembersAreTheModules() throws IOException {
    file("m.js", "export function f() {}\n");
    file("b.js", "export * as ns from './m';\n");
    // In tree order the callee ns.f comes before its qualifier ns, so index 0 is the member f and
    // index 1 the namespace name.
    List<JSReferenceExpression> references =
      List.copyOf(PsiTreeUtil.findChildrenOfType(file("a.js", "import {ns} from './b';\nns.f();\n"), JSReferenceExpression.class));
    assertEquals("ns", ((PsiNamedElement)references.get(1).resolve()).getName());
    // The member f resolves through b.js's namespace re-export to the function declared in m.js.
    assertEquals("m.js", references.get(0).resolve().getContainingFile().getName());
  }

  @Test
  void aNewExpressionResolvesToTheClassWhichTheRenameProcessorFindsBothUsesOf() throws IOException {
    // The .es6 extension makes this an ECMAScript 6 file; the class is used in two new
    // expressions.
    PsiFile file = file("shapes.es6", "class Shape {}\nnew Shape();\nlet s = new Shape();\n");
    JSNewExpression first = PsiTreeUtil.findChildOfType(file, JSNewExpression.class);
    PsiElement shape = ((JSReferenceExpression)first.getMethodExpression()).resolve();
    assertInstanceOf(ES6Class.class, shape);
    assertEquals("Shape", ((ES6Class)shape).getName());
    // the class's own name is a reference expression of the tree too; the uses are those in the two new expressions
    Collection<PsiReference> found = RenamePsiElementProcessor.forElement(shape).findReferences(shape, false);
    // Only references whose element sits directly in a new expression are counted; there are
    // exactly two, one for each use.
    assertEquals(2, found.stream().filter(reference -> reference.getElement().getParent() instanceof JSNewExpression).count());
  }

  @Test
  void theRegisteredRenameProcessorRenamesAClassAndItsUsesInTwoFilesOnDisk() throws IOException {
    ES6Class point = PsiTreeUtil.findChildOfType(file("shapes.js", "export class Point {}\n"), ES6Class.class);
    file("a.js", "import {Point} from './shapes';\nnew Point();\n");
    file("b.js", "import {Point} from './shapes';\nlet p = new Point();\n");
    // One rename of the exported class rewrites the declaration and the import and new expression
    // in each of the two other files.
    rename(point, "Spot");
    assertEquals("export class Spot {}\n", Files.readString(dir.resolve("shapes.js")));
    assertEquals("import {Spot} from './shapes';\nnew Spot();\n", Files.readString(dir.resolve("a.js")));
    assertEquals("import {Spot} from './shapes';\nlet p = new Spot();\n", Files.readString(dir.resolve("b.js")));
  }

  /** As the host's rename runs it: the registered processor finds the references, then renames the element and them. */
  private static void rename(PsiElement element, String newName) {
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(element);
    // Each reference becomes a usage of the element at the reference's own PSI element, as the
    // processor would be given them by the host.
    UsageInfo[] usages = processor.findReferences(element, false).stream()
      .map(reference -> processor.createUsageInfo(element, reference, reference.getElement())).toArray(UsageInfo[]::new);
    // Renaming changes PSI, so it runs inside a write command. The assertions read the files from
    // disk afterwards, so the changes must reach the files.
    WriteCommandAction.runWriteCommandAction(element.getProject(), () -> processor.renameElement(element, newName, usages, null));
  }

  /** A function, a method, a class named in an extends list, a variable, a parameter, an object property, a TypeScript function, an object
   *  literal's methods, an enum member, a property signature, a class whose `new`s call its constructor, a default-exported function and
   *  the type parameters of a TypeScript class, interface and function. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', textBlock = """
    a.js | function total(list) { return list.length; }\\nconst n = total([1]) + total([]); | total | sum
    a.js | class Shop { open() {} run() { this.open(); } } | open | start
    a.js | class A {}\\nclass B extends A {} | A | Base
    a.js | let count = 0; count = count + 1; | count | hits
    a.js | function area(w, h) { return w * h; } | w | width
    a.js | const cfg = { level: 2 };\\nconsole.log(cfg.level); | level | depth
    a.ts | function total(list: number[]): number { return list.length; }\\ntotal([1]); | total | sum
    a.js | const o = { foo(a) { return a; } };\\no.foo(2); | foo | echo
    a.ts | const o = { foo(a) { return a; } };\\no.foo(2); | foo | echo
    a.js | const o = { get size() { return 2; } };\\nlet s = o.size; | size | count
    a.ts | enum Kind { Food, Tool }\\nlet k = Kind.Tool; | Tool | Hammer
    a.ts | interface P { name: string }\\nfunction use(p: P) { return p.name; } | name | title
    a.js | class A { constructor(x) { this.x = x; } }\\nconst a = new A(1);\\nconst b = new A(2); | A | B
    a.ts | class A { constructor(x: number) {} }\\nconst a = new A(1);\\nconst b = new A(2); | A | B
    a.js | let hits = 0;\\nfunction bump() { hits = hits + 1; return hits; } | hits | count
    a.js | export default function main(argv) { return argv; }\\nmain(1);\\nconst again = () => main(2); | main | run
    a.ts | class Box<T> { items: T[] = []; first(): T { return this.items[0]; } } | T | E
    a.ts | interface Pair<V> { left: V; right: V; } | V | W
    a.ts | function same<U>(x: U): U { return x; } | U | W
    a.ts | let out = 1; out = out + 1; | out | count
    a.ts | class Q { from() {} go() { this.from(); } } | from | make
    """)
  void theRegisteredRenameProcessorRenamesTheDeclarationAndEachUse(String name, String text, String oldName, String newName) throws IOException {
    // The CSV cells hold a literal backslash-n, which becomes a real line break before the text is
    // written.
    String written = text.replace("\\n", "\n");
    PsiFile file = file(name, written);
    // The first named element in tree order that carries the old name is renamed; orElseThrow
    // fails the test if the parser produced none.
    rename(PsiTreeUtil.findChildrenOfType(file, JSNamedElement.class).stream().filter(e -> oldName.equals(e.getName())).findFirst().orElseThrow(),
           newName);
    // The expected text replaces every occurrence of the old name, so each sample uses the old
    // name only for the declaration and its uses. For instance, "let count = 0; count = count +
    // 1;" becomes "let hits = 0; hits = hits + 1;".
    assertEquals(written.replace(oldName, newName), Files.readString(dir.resolve(name)));
  }

  @Test
  void renamingAnImportAliasThenTheExportAliasItNamesWritesBothFiles() throws IOException {
    PsiFile lib = file("lib.js", "function inner(x) { return 2 * x; }\nconst base = 5;\nexport { inner as doubled, base };\n");
    PsiFile main = file("main.js", "import { doubled as dbl, base as b } from './lib.js';\nconsole.log(dbl(b));\n");
    // Renaming the import alias dbl changes only main.js: the alias and its call. The exported
    // name doubled stays.
    rename(PsiTreeUtil.findChildrenOfType(main, JSNamedElement.class).stream().filter(e -> "dbl".equals(e.getName())).findFirst().orElseThrow(), "twice");
    // Renaming the export alias then changes lib.js's export and the imported name in main.js,
    // while the local alias twice from the first rename stays.
    rename(PsiTreeUtil.findChildrenOfType(lib, JSNamedElement.class).stream().filter(e -> "doubled".equals(e.getName())).findFirst().orElseThrow(), "times2");
    assertEquals("function inner(x) { return 2 * x; }\nconst base = 5;\nexport { inner as times2, base };\n", Files.readString(dir.resolve("lib.js")));
    assertEquals("import { times2 as twice, base as b } from './lib.js';\nconsole.log(twice(b));\n", Files.readString(dir.resolve("main.js")));
  }

  @Test
  void aComponentTagLeadsToItsFunctionWhoseRenameWritesEachTag() throws IOException {
    // A self-closing tag and an opening and closing pair both name the component.
    String text = "export function Button({ label, onPress }) { return label; }\nfunction handle() {}\n" +
                  "const a = <Button label=\"Go\" onPress={handle} />;\nconst b = <Button label=\"No\"></Button>;\n";
    PsiFile file = file("Button.jsx", text);
    JSFunction button = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // One character past "<Button" lands inside the tag name, where the reference to the function
    // sits.
    assertSame(button, file.findReferenceAt(text.indexOf("<Button") + 1).resolve());
    rename(button, "Knob");
    // Every "Button" becomes "Knob": the declaration, both opening tags and the closing tag.
    assertEquals(text.replace("Button", "Knob"), Files.readString(dir.resolve("Button.jsx")));
  }

  @Test
  void membersOfANamespaceImportResolveToTheExportsAndFollowTheirRename() throws IOException {
    PsiFile main = file("main.js", "import * as L from './lib.js';\nconsole.log(L.doubled(1), L.base);\n");
    PsiFile lib = file("lib.js", "export const base = 5;\nexport function doubled(x) { return 2 * x; }\n");
    // The first "doubled" in main.js is the member of L; its reference resolves to the export in
    // lib.js.
    PsiElement doubled = PsiTreeUtil.getParentOfType(main.findElementAt(main.getText().indexOf("doubled")), JSReferenceExpression.class).resolve();
    // Equivalence, not identity, is asserted between the declared function and the resolved
    // element.
    assertTrue(PsiTreeUtil.findChildOfType(lib, JSFunction.class).isEquivalentTo(doubled));
    // base is the only variable in lib.js, so it is the one renamed.
    rename(PsiTreeUtil.findChildOfType(lib, JSVariable.class), "start");
    // The namespace member L.base in main.js follows the rename to L.start, while L.doubled is
    // untouched.
    assertEquals("import * as L from './lib.js';\nconsole.log(L.doubled(1), L.start);\n", Files.readString(dir.resolve("main.js")));
  }

  @Test
  void renamingAVariableThatAShorthandPropertyNamesWritesThePropertyOutUnderItsOldName() throws IOException {
    // The variable a is renamed to z. The shorthand { a } becomes { a: z }, so the property key
    // keeps its name and b.a still reads it.
    rename(PsiTreeUtil.findChildOfType(file("a.js", "const a = 1;\nconst b = { a };\nuse(b.a, a);\n"), JSVariable.class), "z");
    assertEquals("const z = 1;\nconst b = { a: z };\nuse(b.a, z);\n", Files.readString(dir.resolve("a.js")));
  }

  @Test
  void aTypeScriptClassWithAQuotedAccessorNameParsesToAnEndAndTheNextMemberIsAMethod() {
    // The timeout fails the test if parsing the quoted getter name never ends.
    JSFunction m = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> PsiTreeUtil.findChildrenOfType(
      file("a.ts", "class A { get 'q'() { return 1; } m() { return 2; } }\n"), JSFunction.class))
      .stream().filter(f -> "m".equals(f.getName())).findFirst().orElseThrow();
    // m sits directly in the class, which shows the quoted getter ended where it should and did
    // not take in the next member.
    assertInstanceOf(JSClass.class, m.getParent());
  }

  /** Variables, a parameter, class and interface members named by words that TypeScript's lexer makes keywords; the same in JavaScript. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', textBlock = """
    a.ts | const type = "x"; let out = 1; let object = 1; let from = 2; let module = 3; let of = 5; let is = 4;
    a.ts | function g(out: number) { return out; }
    a.ts | class A { type: string = "a"; from(): void {} static of(n: number): A { return new A(); } delete(): void {} }
    a.ts | interface I { delete(): void; }
    a.js | const type = "x"; let out = 1; class A { from() {} static of() {} delete() {} }
    """)
  void aNameThatIsAContextualKeywordParsesWithoutErrors(String name, String text) throws IOException {
    // Error descriptions are compared as a list, so a failing case shows the parser's messages; an
    // empty list means the file parsed with no errors.
    assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(file(name, text), PsiErrorElement.class).stream().map(PsiErrorElement::getErrorDescription).toList());
  }

  @Test
  void aTypeScriptStatementOpenedByAModifierWordUsedAsANameParsesAndAModifierLedDeclarationStaysOne() throws IOException {
    // "declare = async = 2;" uses two modifier words as assigned names, while the last line is a
    // real declare declaration.
    PsiFile file = file("a.ts", "let out = 0;\nout = out + 1;\ndeclare = async = 2;\ndeclare const x: number;\n");
    assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class).stream().map(PsiErrorElement::getErrorDescription).toList());
    JSVariable x = PsiTreeUtil.findChildrenOfType(file, JSVariable.class).stream().filter(v -> "x".equals(v.getName())).findFirst().orElseThrow();
    // The variable's parent is the whole declaration, modifier included, so declare still opens a
    // declaration.
    assertEquals("declare const x: number;", x.getParent().getText());
  }

  @Test
  void anExportedLetParsesAsAVariableThatAnotherFileImportsResolvesAndRenames() throws IOException {
    // One export let declares two variables, count with an initialiser and step without one.
    PsiFile m = file("m.js", "export let count = 0, step;\nexport function inc() { count++; }\n");
    PsiFile use = file("use.js", "import { count, inc } from './m.js';\ninc();\nconsole.log(count);\n");
    assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(m, PsiErrorElement.class).stream().map(PsiErrorElement::getErrorDescription).toList());
    JSVariable count = PsiTreeUtil.findChildOfType(m, JSVariable.class);
    // The last "count" in use.js is the one inside console.log; its reference resolves to the
    // exported variable.
    assertTrue(count.isEquivalentTo(PsiTreeUtil.getParentOfType(use.findElementAt(use.getText().lastIndexOf("count")), JSReferenceExpression.class).resolve()));
    rename(count, "total");
    // Renaming count in m.js rewrites both the import and the use in use.js.
    assertEquals("import { total, inc } from './m.js';\ninc();\nconsole.log(total);\n", Files.readString(dir.resolve("use.js")));
  }

  @Test
  void aClassGeneratorGetterAndSetterWithAComputedNameParseAsMethodsOfTheClass() throws IOException {
    // A generator, a getter, a setter and a static getter, each with a computed name; all four
    // must parse as methods.
    PsiFile file = file("a.js", "class B { *[Symbol.iterator]() { yield 1; } get [n]() { return 1; } set [n](v) {} static get [k]() { return 1; } }\n");
    assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class).stream().map(PsiErrorElement::getErrorDescription).toList());
    assertEquals(4, PsiTreeUtil.findChildOfType(file, ES6Class.class).getFunctions().length);
  }

  @Test
  void aSubclassSeesItsSuperclassAndThisReachesTheInheritedMethod() throws IOException {
    PsiFile file = file("a.js", "class A { hi() { return ''; } }\nclass B extends A { go() { return this.hi(); } }\n");
    List<ES6Class> classes = List.copyOf(PsiTreeUtil.findChildrenOfType(file, ES6Class.class));
    // The second class has exactly one superclass, the first class.
    assertArrayEquals(new Object[]{classes.get(0)}, classes.get(1).getSuperClasses());
    // The last "hi" is the call this.hi(), which must resolve to the method inherited from A.
    PsiElement hi = PsiTreeUtil.getParentOfType(file.findElementAt(file.getText().lastIndexOf("hi")), JSReferenceExpression.class).resolve();
    assertSame(classes.get(0).getFunctions()[0], hi);
  }

  /** What the reference found by the last occurrence of its text resolves to (its text; empty for nothing): an arrow's body is no
   *  name, this.x asks the class this stands for, a bare name never reaches a class member, `?.` finds the member `.` finds,
   *  a shorthand property is named by its reference, a function that only assigns a name reaches the variable around it
   *  (the assignment where nothing declares it), and a default-exported class binds its name. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', textBlock = """
    a.js | let n = 1;\\nconst f = () => n;                                | n;   | n = 1
    a.js | const f = x => x;                                              | x;   | x
    a.js | const k = 'a';\\nclass C { [k]() {} }                          | k]   | k = 'a'
    a.js | function foo() { return foo; }                                 | foo; | function foo() { return foo; }
    a.js | class B { w = 1; m(w) { return w + this.w; } }                 | w;   | w = 1
    a.js | class B { w = 1; m(w) { return w + this.w; } }                 | w +  | w
    a.js | class A { w = 1; }\\nclass B extends A { m(w) { return w; } }  | w;   | w
    a.js | function f(a) { return this.a; }                               | a;   |
    a.js | let w = 3;\\nclass B { constructor() { this.w = 1; } }         | w =  | this.w
    a.ts | class B { w: number = 1; m(w: number) { return w + this.w; } } | w +  | w: number
    a.ts | let w = 3;\\nclass B { w: number = 1; m() { return w; } }      | w;   | w = 3
    a.js | const o = { a: 1, nested: { deep: 2 } };\\nuse(o?.a, o?.nested?.deep); | a,    | a: 1
    a.js | const o = { a: 1, nested: { deep: 2 } };\\nuse(o?.a, o?.nested?.deep); | deep) | deep: 2
    a.ts | interface N { next?: N; val: number; }\\nlet k = (n: N) => n.next?.val;  | val;  | val: number
    a.js | const a = 1;\\nconst b = { a };\\nuse(b.a, a);                    | a,    | a
    a.js | var total = 1;\\nfunction add(n) { total = total + n; return total; } | total; | total = 1
    a.ts | let total: number = 0;\\nfunction add(n: number): number { total = total + n; return total; } | total; | total: number = 0
    a.js | function counter() {\\n  let count = 0;\\n  function inc() { count = count + 1; return count; }\\n  return inc;\\n} | count; | count = 0
    a.js | function h() { q = 4; return q; }                              | q;   | q
    a.js | export default class App { static of() { return new App(); } }\\nnew App(); | App( | class App { static of() { return new App(); } }
    """)
  void aReferenceResolvesToTheDeclarationInScope(String name, String text, String reference, String expected) throws IOException {
    // The reference strings carry a following character to pick one occurrence. In "w + this.w",
    // "w +" finds the parameter use, which resolves to the parameter w, while "w;" finds this.w,
    // which resolves to the field "w = 1".
    String written = text.replace("\\n", "\n");
    PsiFile file = file(name, written);
    // The element at the last occurrence is a token; its enclosing reference expression is what
    // gets resolved.
    PsiElement target = PsiTreeUtil.getParentOfType(file.findElementAt(written.lastIndexOf(reference)), JSReferenceExpression.class).resolve();
    // JUnit turns an empty unquoted CSV cell into null, so an empty expected cell means the
    // reference resolves to nothing.
    assertEquals(expected, target == null ? null : target.getText());
  }

  @Test
  void thisInAFunctionAssignedToAMemberResolvesWithoutAThrowAndAnAssignedMemberToItsDefinition() throws IOException {
    // A constructor function with a member added on its prototype, and a function assigned to a
    // member of an undeclared object.
    PsiFile file = file("a.js", "function Queue(opts) {\n  this.jobs = [];\n}\nQueue.prototype.push = function (job) {\n  this.jobs.push(job);\n};\n" +
                                "ns.Foo = function () { this.a = 1; };\n");
    // this.jobs inside the prototype method resolves to null, and resolving must not throw.
    assertNull(PsiTreeUtil.getParentOfType(file.findElementAt(file.getText().lastIndexOf("jobs")), JSReferenceExpression.class).resolve());
    JSReferenceExpression a = PsiTreeUtil.getParentOfType(file.findElementAt(file.getText().lastIndexOf("a = 1")), JSReferenceExpression.class);
    // a in this.a = 1 resolves to the reference's own parent, the assignment target that defines
    // it.
    assertSame(a.getParent(), a.resolve());
  }

  /** Plainly, in a for loop whose condition has a logical operator, and in a conditional expression. */
  @ParameterizedTest
  @ValueSource(strings = {"const o = {k: 1};\nlet z = o.k;\n",
    "function run(times) {\n  const o = {k: 1};\n  for (let i = 0; i < times && i < 3; i++) { o.k; }\n}\n",
    "const o = {k: 1};\nlet z = o && o.k ? 1 : 2;\n"})
  void aMemberOfAnObjectLiteralResolvesToItsProperty(String text) throws IOException {
    PsiFile file = file("a.js", text);
    // The last "k" in each sample is the use, not the key of the literal.
    PsiElement k = PsiTreeUtil.getParentOfType(file.findElementAt(file.getText().lastIndexOf("k")), JSReferenceExpression.class).resolve();
    // Each sample has one object literal with one property, so the first JSProperty is the
    // declaration the use must reach.
    assertSame(PsiTreeUtil.findChildOfType(file, JSProperty.class), k);
  }

  @Test
  void findUsagesOfAnExportedFunctionFindsItsCallInAnotherFile() throws IOException {
    JSFunction area = PsiTreeUtil.findChildOfType(file("util.js", "export function area(w, h) { return w * h; }\n"), JSFunction.class);
    file("use.js", "import {area} from './util';\narea(1, 2);\n");
    // Each reference is shown as its file name and the text around it, so the call in use.js reads
    // "use.js:area(1, 2)".
    List<String> found = ReferencesSearch.search(area).findAll().stream()
      .map(reference -> reference.getElement().getContainingFile().getName() + ":" + reference.getElement().getParent().getText()).toList();
    // contains rather than equality, since the search may also report the import specifier or
    // other references.
    assertTrue(found.contains("use.js:area(1, 2)"), found.toString());
  }

  @Test
  void aNameThatTwoModulesImportFromEachOtherResolvesToNothingAndEnds() throws IOException {
    file("b.js", "import {f} from './a';\nexport {f};\n");
    JSCallExpression call = PsiTreeUtil.findChildOfType(file("a.js", "import {f} from './b';\nexport {f};\nf();\n"), JSCallExpression.class);
    // a and b each import f from the other, so the chain has no declaration; resolving must end
    // and give null.
    assertNull(((JSReferenceExpression)call.getMethodExpression()).resolve());
  }

  @Test
  void aClassNameIsCompletedFromTheFileName() throws IOException {
    // The class name "Us" is where completion is asked; the file name supplies the suggestion.
    PsiFile file = file("user-profile.js", "class Us {}\n");
    PsiElement position = file.findElementAt(file.getText().indexOf("Us"));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The contributor is chosen among the completion contributors registered in the descriptor
    // registry and built through the registry.
    CompletionContributor contributor = registry.getExtensions("com.intellij.completion.contributor").stream()
      .map(registry::getInstance).filter(JSTypeNameByFileNameCompletionContributor.class::isInstance)
      .map(CompletionContributor.class::cast).findFirst().orElseThrow();
    List<String> offered = new ArrayList<>();
    // The result set only records lookup strings; no other result-set behaviour is used here.
    contributor.fillCompletionVariants(new CompletionParameters(position, file, 1), new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
        offered.add(element.getLookupString());
      }
    });
    // "user-profile" becomes "UserProfile", and it is the only variant offered.
    assertEquals(List.of("UserProfile"), offered);
  }

  @Test
  void theFileFindsTheReferenceARegisteredContributorGivesAString() throws IOException {
    PsiFile file = file("a.js", "$('.item');\n");
    // The offset of "item" falls inside the string literal passed to $.
    PsiReference reference = file.findReferenceAt(file.getText().indexOf("item"));
    assertInstanceOf(JSLiteralExpression.class, reference.getElement());
    // The reference's class is nested inside JavaScriptCssReferenceContributor, which shows that
    // registered contributor produced it.
    assertEquals(JavaScriptCssReferenceContributor.class, reference.getClass().getEnclosingClass());
  }
}
