/*
 * Builds the Flow parser for the FLOW_JS dialect by replacing the inherited statement, function,
 * expression and type sub-parsers with their Flow versions.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

public class FlowJSParser extends ES6Parser<ES6ExpressionParser,ES6StatementParser,ES6FunctionParser,FlowJSPsiTypeParser> {
  public FlowJSParser(PsiBuilder builder) {
    super(JavaScriptSupportLoader.FLOW_JS, builder);
    // Each sub-parser receives this parser, so the sub-parsers can reach one another through it.
    myStatementParser = new FlowJSStatementParser(this);
    myFunctionParser = new FlowJSFunctionParser(this);
    myExpressionParser = new FlowJSExpressionParser(this);
    myTypeParser = new FlowJSPsiTypeParser(this);
  }
}
