/*
 * Parses JavaScript through the file factory and checks the shape of the resulting tree. It uses
 * CoreParsersTest's child, children and types helpers and a local recursive count of nodes by
 * element type. Each parse first asserts that the tree's text equals the input, so no character is
 * lost or repeated. The cases cover a declaration and call, modern syntax with no error nodes,
 * operator precedence and grouping, error recovery, and namespace import bindings.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.child;
import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.children;
import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.types;
import static org.junit.jupiter.api.Assertions.*;

/** JavaScript text parsed through the registered JavaScript parser definition, its lexer and the parser engine. */
public class JavaScriptParserTest {
  private static ASTNode parse(String text) {
    // A null project is passed to the factory.
    ASTNode file = PsiFileFactory.getInstance(null).createFileFromText("a.js", JavascriptLanguage.INSTANCE, text).getNode();
    assertEquals(text, file.getText());
    return file;
  }

  /**
   * Counts the node itself and then every descendant, depth first, so nested matches each add one.
   */
  private static int count(ASTNode node, IElementType type) {
    int result = node.getElementType() == type ? 1 : 0;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) result += count(child, type);
    return result;
  }

  @Test
  void aFunctionWithTwoParametersAndItsCall() {
    ASTNode file = parse("function add(a, b) { return a + b } add(1, 2)");
    assertEquals(List.of(JSStubElementTypes.FUNCTION_DECLARATION, JSElementTypes.EXPRESSION_STATEMENT), types(file));
    ASTNode parameters = child(child(file, JSStubElementTypes.FUNCTION_DECLARATION), JSStubElementTypes.PARAMETER_LIST);
    // The filter drops the parentheses and commas that sit in the parameter list beside the
    // parameters.
    assertEquals(List.of("a", "b"), children(parameters).stream()
      .filter(p -> p.getElementType() == JSStubElementTypes.FORMAL_PARAMETER).map(ASTNode::getText).toList());
    ASTNode call = child(child(file, JSElementTypes.EXPRESSION_STATEMENT), JSStubElementTypes.CALL_EXPRESSION);
    assertEquals(List.of(JSElementTypes.REFERENCE_EXPRESSION, JSElementTypes.ARGUMENT_LIST), types(call));
    assertEquals("(1, 2)", child(call, JSElementTypes.ARGUMENT_LIST).getText());
  }

  @Test
  void modernFormsParseWithoutErrors() {
    ASTNode file = parse("""
      import def, { a as b, c } from 'm';
      import * as ns from "n";
      export { b as d };
      export const e = 1;
      export function f() {}
      export default class {}
      class A extends B {
        field = 1;
        method(x = 1, ...rest) { return super.method(x) }
      }
      const { p, q: [r, s = 2], ...others } = obj;
      [p, r] = [r, p];
      const t = tag`x${p + 1}y`, re = /a[/]b+/gi;
      const g = async ({ u }, [v]) => await u ?? v?.w?.[0];
      const o = { p, q: 1, [r]: 2, m() {}, get v() { return 1 }, ...others };
      """);
    assertEquals(0, count(file, PsiBuilderImpl.ERROR_ELEMENT));
    // The two kinds are summed, so the assertion does not rely on which export lines count as
    // EXPORT_DECLARATION. The default export has its own node type, checked on the next line.
    assertEquals(3, count(file, ES6ElementTypes.IMPORT_DECLARATION) + count(file, ES6ElementTypes.EXPORT_DECLARATION));
    assertEquals(1, count(child(file, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT), ES6ElementTypes.CLASS_EXPRESSION));
    ASTNode clazz = child(file, ES6ElementTypes.CLASS);
    // The field is expected as a VAR_STATEMENT and the method as a FUNCTION_DECLARATION inside the
    // class node.
    assertTrue(types(clazz).containsAll(List.of(JSStubElementTypes.VAR_STATEMENT, JSStubElementTypes.FUNCTION_DECLARATION)));
    assertEquals(2, count(file, JSElementTypes.DESTRUCTURING_OBJECT)); // the declaration's and the arrow parameter's
    assertEquals(1, count(file, JSStubElementTypes.STRING_TEMPLATE_EXPRESSION));
    // The slash inside [/] must not end the literal, or the rest of the line would break into
    // separate tokens.
    assertEquals(1, count(file, JSTokenTypes.REGEXP_LITERAL));
    // The two destructuring patterns are DESTRUCTURING_OBJECT, so only the last line's literal
    // counts as an object literal.
    assertEquals(1, count(file, JSElementTypes.OBJECT_LITERAL_EXPRESSION));
    // Both arrow parameters, ({ u }) and ([v]), are patterns.
    assertEquals(2, count(file, JSStubElementTypes.DESTRUCTURING_PARAMETER));
  }

  @Test
  void precedenceAndErrors() {
    // the multiplication nests inside the addition; an assignment is the alternative of the conditional
    ASTNode sum = child(child(parse("a + b * c"), JSElementTypes.EXPRESSION_STATEMENT), JSElementTypes.BINARY_EXPRESSION);
    // The parts are a, +, then the nested binary, so b * c binds first.
    assertEquals(List.of(JSElementTypes.REFERENCE_EXPRESSION, JSTokenTypes.PLUS, JSElementTypes.BINARY_EXPRESSION), types(sum));
    assertEquals("b * c", child(sum, JSElementTypes.BINARY_EXPRESSION).getText());
    ASTNode conditional = child(child(parse("a ? b : c = d"), JSElementTypes.EXPRESSION_STATEMENT), JSElementTypes.CONDITIONAL_EXPRESSION);
    ASTNode assignment = child(conditional, JSElementTypes.ASSIGNMENT_EXPRESSION);
    assertEquals("c = d", assignment.getText());
    // The assignment target is a DEFINITION_EXPRESSION, not a plain reference.
    assertEquals("c", child(assignment, JSStubElementTypes.DEFINITION_EXPRESSION).getText());
    // '**' groups to the right, '-' to the left, and 'in' is no operator in a for loop's head
    assertEquals("b ** c", child(child(child(parse("a ** b ** c"), JSElementTypes.EXPRESSION_STATEMENT),
                                       JSElementTypes.BINARY_EXPRESSION), JSElementTypes.BINARY_EXPRESSION).getText());
    // Here the nested binary is the left one, a - b, where the nested one for ** was b ** c on the
    // right.
    assertEquals("a - b", child(child(child(parse("a - b - c"), JSElementTypes.EXPRESSION_STATEMENT),
                                      JSElementTypes.BINARY_EXPRESSION), JSElementTypes.BINARY_EXPRESSION).getText());
    // The initializer 0 is read without treating in as a relational operator, so the loop becomes
    // a for-in.
    assertEquals(JSElementTypes.FOR_IN_STATEMENT, types(parse("for (var k = 0 in o) ;")).get(0));

    // The missing initializer and the empty argument slot each yield exactly one error node, and
    // parsing goes on past it.
    assertEquals(1, count(parse("let x = ;"), PsiBuilderImpl.ERROR_ELEMENT));
    assertEquals(1, count(parse("f(a, , b)"), PsiBuilderImpl.ERROR_ELEMENT));
  }

  @Test
  void onlyTheBindingAfterTheStarIsANamespaceImport() {
    ASTNode file = parse("import d, * as ns from 'm';");
    // d is the default binding and ns, after the star, is the namespace binding.
    assertEquals(List.of(false, true), PsiTreeUtil.findChildrenOfType(file.getPsi(), ES6ImportedBinding.class).stream()
      .map(ES6ImportedBinding::isNamespaceImport).toList());
  }

  @Test
  void anObjectLiteralLeftOpenAtTheEndIsAnError() {
    // Input that ends inside the literal yields a single error, not one per missing piece.
    assertEquals(1, count(parse("o = { a: 1,"), PsiBuilderImpl.ERROR_ELEMENT));
  }
}
