/*
 * Parses small JavaScript, TypeScript and JSX sources through the file factory and checks the PSI
 * that the tree nodes yield: declarations, literal values, modules, destructuring, templates,
 * TypeScript types and JSX tags. parse builds the file and checks that its root node maps back to
 * it. find walks the whole AST through collect and gathers the PSI of each node of the asked
 * class, so get(0) in a test is the first such element in source order.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFieldImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** JavaScript, TypeScript and JSX text through the registered parser definitions: each node gets the PSI of its element type. */
class CoreFrontEndPsiTest {
  private static PsiFile parse(String name, Language language, String text) {
    // The factory is asked without a project. The assertion ties the file's root node back to this
    // very file, so every later containing-file check can compare against it.
    PsiFile file = PsiFileFactory.getInstance(null).createFileFromText(name, language, text);
    assertSame(file, file.getNode().getPsi());
    return file;
  }

  /** The PSI of every node of the file's tree that is of the class, in order. */
  private static <T> List<T> find(PsiFile file, Class<T> aClass) {
    List<T> result = new ArrayList<>();
    collect(file.getNode(), aClass, result);
    return result;
  }

  /**
   * The walk is pre-order: a node is added before its descendants, and siblings are visited left
   * to right. The root passed in is never tested itself, only what lies below it.
   */
  private static <T> void collect(ASTNode node, Class<T> aClass, List<T> result) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (aClass.isInstance(child.getPsi())) result.add(aClass.cast(child.getPsi()));
      collect(child, aClass, result);
    }
  }

  @Test
  void javaScriptDeclarationsGetTheirPsiInTheFileAndAMissingExpressionAnError() {
    PsiFile file = parse("a.js", JavascriptLanguage.INSTANCE, "function add(a, b) { return a + b }\nvar x = 1;\nclass A { y = 2; m() {} }");
    JSFunction add = find(file, JSFunction.class).get(0);
    assertEquals("add", add.getName());
    assertEquals(List.of("a", "b"), Arrays.stream(add.getParameters()).map(p -> ((JSParameter)p).getName()).toList());
    assertSame(file, add.getContainingFile());
    assertSame(file, ((JSParameter)add.getParameters()[1]).getContainingFile());
    // Parameters are variables too, and a and b come before x in tree order. Skipping parameters
    // therefore makes x the first match.
    JSVariable x = find(file, JSVariable.class).stream().filter(v -> !(v instanceof JSParameter)).findFirst().orElseThrow();
    assertEquals("x", x.getName());
    assertInstanceOf(JSLiteralExpression.class, x.getInitializer());
    JSClass a = find(file, JSClass.class).get(0);
    assertEquals("A", a.getName());
    assertEquals(List.of("m"), Arrays.stream(a.getFunctions()).map(JSFunction::getName).toList());
    assertEquals(List.of("y"), Arrays.stream(a.getFields()).map(JSField::getName).toList()); // a class body's variable is a field
    // The valid source produces no error elements, while the missing initializer below produces
    // exactly one, with a non-empty description.
    assertEquals(List.of(), find(file, PsiErrorElement.class));

    List<PsiErrorElement> errors = find(parse("b.js", JavascriptLanguage.INSTANCE, "let x = ;"), PsiErrorElement.class);
    assertEquals(1, errors.size());
    assertFalse(errors.get(0).getErrorDescription().isEmpty());
  }

  @Test
  void literalsGiveTheValuesTheyDenote() {
    // Only the eight arguments are literals; the callee f is a reference. Escapes are resolved and
    // numbers come back as doubles: 0x1F gives 31, 0b101 gives 5, 0o17 gives 15, and the separator
    // in 1_000 is dropped to give 1000.
    List<Object> values = find(parse("a.js", JavascriptLanguage.INSTANCE, "f('it\\'s\\n', \"\\u0041\", 0x1F, 0b101, 0o17, 1_000, 2.5, true);"),
                               JSLiteralExpression.class).stream().map(JSLiteralExpression::getValue).toList();
    assertEquals(List.of("it's\n", "A", 31.0, 5.0, 15.0, 1000.0, 2.5, true), values);
  }

  @Test
  void modulesClassExpressionsPatternsAndTemplatesGetTheirPsi() {
    PsiFile file = parse("m.js", JavascriptLanguage.INSTANCE, "import d, { e as f } from 'm';\nconst a = 1, C = class {};\n" +
                                                              "export { a as b };\nconst { p, q: r, ...s } = o;\nconst t = tag`x${a}y${p}`;");
    assertEquals(List.of(), find(file, PsiErrorElement.class));
    ES6ImportSpecifier e = find(file, ES6ImportDeclaration.class).get(0).getImportSpecifiers()[0];
    // For "e as f" the reference name is the imported e and the declared name is the local f. For
    // the export "a as b", a is referenced and b is declared.
    assertEquals(List.of("e", "f"), List.of(e.getReferenceName(), e.getDeclaredName()));
    ES6ExportSpecifier b = find(file, ES6ExportDeclaration.class).get(0).getExportSpecifiers()[0];
    assertEquals(List.of("a", "b"), List.of(b.getReferenceName(), b.getDeclaredName()));
    assertEquals(1, find(file, JSClassExpression.class).size());
    JSDestructuringProperty[] properties = find(file, JSDestructuringObject.class).get(0).getProperties();
    assertEquals(List.of("p", "q", "s"), Arrays.stream(properties).map(JSDestructuringProperty::getName).toList());
    // Only p is shorthand; q: r renames and ...s is the rest property.
    assertEquals(List.of(true, false, false), Arrays.stream(properties).map(JSDestructuringShorthandedProperty.class::isInstance).toList());
    assertEquals(List.of(false, false, true), Arrays.stream(properties).map(JSDestructuringProperty::isRest).toList());
    // The renamed property keeps the key q as its name, while the variable it declares is r.
    assertEquals("r", ((JSVariable)properties[1].getDestructuringElement()).getName());
    JSStringTemplateExpression t = find(file, JSStringTemplateExpression.class).get(0);
    assertEquals(List.of("a", "p"), Arrays.stream(t.getArguments()).map(PsiElement::getText).toList()); // the tag is no argument
    // The string ranges are offsets into the template expression's own text and cover only the
    // literal parts between substitutions.
    assertEquals(List.of("x", "y"), Arrays.stream(t.getStringRanges()).map(r -> r.substring(t.getText())).toList());
  }

  @Test
  void typeScriptFilesGetTheTypeScriptPsi() {
    PsiFile file = parse("a.ts", JavaScriptSupportLoader.TYPESCRIPT,
                         "interface Point { x: number }\nfunction f(a: string) {}\nfunction id<T>(x: T): T { return x }\nclass K { k: number = 1 }");
    // The root node's element type carries the TypeScript language, not plain JavaScript.
    assertSame(JavaScriptSupportLoader.TYPESCRIPT, file.getNode().getElementType().getLanguage());
    assertEquals("Point", find(file, TypeScriptInterface.class).get(0).getName());
    List<TypeScriptFunction> functions = find(file, TypeScriptFunction.class);
    assertEquals(List.of("f", "id"), functions.stream().map(JSFunction::getName).toList());
    TypeScriptParameterImpl a = assertInstanceOf(TypeScriptParameterImpl.class, functions.get(0).getParameters()[0]);
    assertEquals("string", a.getTypeElement().getText());
    // f declares no type parameters, so its list is null rather than empty; id's list has the text
    // "<T>".
    assertNull(functions.get(0).getTypeParameterList());
    assertEquals("<T>", functions.get(1).getTypeParameterList().getText());
    JSClass k = find(file, JSClass.class).stream().filter(c -> "K".equals(c.getName())).findFirst().orElseThrow();
    assertInstanceOf(TypeScriptFieldImpl.class, k.findFieldByName("k"));
  }

  @Test
  void aJsxTagIsAnXmlTagInJsxAndTsx() {
    // Both JSX dialects parse the same text; the file name stays a.jsx for both, so the language
    // argument picks the parser.
    for (Language language : List.of(JavaScriptSupportLoader.JSX_HARMONY, JavaScriptSupportLoader.TYPESCRIPT_JSX)) {
      PsiFile file = parse("a.jsx", language, "let b = <Button label=\"x\"/>;");
      XmlTag tag = find(file, XmlTag.class).get(0);
      assertEquals("Button", tag.getName());
      assertEquals("x", tag.getAttributeValue("label"));
      assertEquals(List.of(), find(file, PsiErrorElement.class));
    }
  }
}
