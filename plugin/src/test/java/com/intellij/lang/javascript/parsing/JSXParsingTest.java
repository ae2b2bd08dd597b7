package com.intellij.lang.javascript.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** JSX and TSX text parsed through the registered parser definitions of the JSX and TypeScript JSX languages. */
public class JSXParsingTest {
  private static ASTNode parse(String name, Language language, String text) {
    ASTNode file = PsiFileFactory.getInstance(null).createFileFromText(name, language, text).getNode();
    assertEquals(text, file.getText());
    return file;
  }

  private static int count(ASTNode node, IElementType type) {
    int result = node.getElementType() == type ? 1 : 0;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) result += count(child, type);
    return result;
  }

  @Test
  void jsxTagsWithAttributesEmbeddedExpressionsTextAndFragments() {
    ASTNode file = parse("a.jsx", JavaScriptSupportLoader.JSX_HARMONY, "const a = <Button label=\"x\"/>;");
    assertEquals(1, count(file, JSElementTypes.XML_LITERAL_EXPRESSION));
    assertEquals(1, count(file, XmlElementType.XML_ATTRIBUTE));
    assertEquals(0, count(file, PsiBuilderImpl.ERROR_ELEMENT));

    file = parse("a.jsx", JavaScriptSupportLoader.JSX_HARMONY, """
      function App({ cls, name, ...rest }) {
        return <div className={cls} {...rest} data-id='7'>
          Hello, {name}! <br/>
          <>{rest.items.map(i => <Item.Row key={i} />)} done</>
        </div>;
      }""");
    assertEquals(0, count(file, PsiBuilderImpl.ERROR_ELEMENT));
    assertEquals(4, count(file, JSElementTypes.XML_LITERAL_EXPRESSION)); // div, br, the fragment, Item.Row
    assertEquals(5, count(file, JSElementTypes.EMBEDDED_EXPRESSION)); // cls, rest, name, the map call, i
    assertEquals(3, count(file, JSElementTypes.XML_TEXT)); // "Hello,", "!", "done"

    // a plain JavaScript file reads markup too (its parser is the JSX one over the ECMAScript 6 dialect)
    assertEquals(1, count(parse("a.js", JavascriptLanguage.INSTANCE, "x = <a/>;"), JSElementTypes.XML_LITERAL_EXPRESSION));
    // a closing tag that matches no open one gives one error
    assertEquals(1, count(parse("a.jsx", JavaScriptSupportLoader.JSX_HARMONY, "x = <a></b>;"), PsiBuilderImpl.ERROR_ELEMENT));
  }

  @Test
  void tsxTagsGenericArrowsAndAsExpressions() {
    ASTNode file = parse("a.tsx", JavaScriptSupportLoader.TYPESCRIPT_JSX,
                         "const b = <Button label=\"x\" {...props}/>;\nconst id = <T,>(x: T) => x;\nconst n = y as number, c = [1] as const;\n" +
                         "f(...a, [...a], { ...o, p: 1 });");
    assertEquals(0, count(file, PsiBuilderImpl.ERROR_ELEMENT));
    assertEquals(1, count(file, JSElementTypes.XML_LITERAL_EXPRESSION));
    assertEquals(1, count(file, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION));
    assertEquals(2, count(file, JSElementTypes.TYPE_AS_EXPRESSION));
    assertEquals(1, count(file, TypeScriptStubElementTypes.CONST_TYPE));
    assertEquals(4, count(file, JSStubElementTypes.SPREAD_EXPRESSION)); // the attribute's, the argument's, the array's, the object's

    // without markup a '<' before an operand stays a type assertion
    file = parse("a.ts", JavaScriptSupportLoader.TYPESCRIPT, "const m = <number>y;");
    assertEquals(1, count(file, JSElementTypes.TYPE_ASSERTION));
    // a '...' with nothing to spread is one error
    assertEquals(1, count(parse("a.ts", JavaScriptSupportLoader.TYPESCRIPT, "f(...);"), PsiBuilderImpl.ERROR_ELEMENT));
    assertEquals(0, count(file, JSElementTypes.XML_LITERAL_EXPRESSION));
  }
}
