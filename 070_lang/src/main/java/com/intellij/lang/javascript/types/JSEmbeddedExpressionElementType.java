/*
 * Lazily parsed JavaScript expression embedded in other content: its text is lexed with JSX
 * dialect options and parsed as one script expression.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lexer.Lexer;
import com.intellij.psi.builder.FleetPsiBuilder;
import com.intellij.psi.tree.ILazyParseableElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmbeddedExpressionElementType extends ILazyParseableElementType {
  public JSEmbeddedExpressionElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public void parse(@NotNull FleetPsiBuilder<?> builder) {
    // Parses only a single expression, not statements, and always uses the JSX harmony dialect,
    // whatever debug name the type was given.
    new JSXParser(JavaScriptSupportLoader.JSX_HARMONY, builder).getExpressionParser().parseScriptExpression();
  }

  @Nullable
  @Override
  public Lexer createInnerLexer() {
    return new JSFlexAdapter(DialectOptionHolder.JSX);
  }
}
