/*
 * Each visit method hands the node on to the method of the wider kind it belongs to, so a subclass
 * that overrides a wide method such as visitJSExpression also sees every narrower kind whose own
 * visit it leaves alone. The chains end in the platform's visitElement, visitFile or visitComment;
 * functions instead go first through visitAsFunction and climb further only when it returns false.
 * An override that does not call super cuts off every wider visit for that node. Nothing here
 * walks children; a subclass does that, as JSSymbolVisitor does by calling acceptChildren in
 * visitElement.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/** A visitor of the JavaScript syntax tree: each visit goes on to the visit of the element's wider kind. */
public class JSElementVisitor extends PsiElementVisitor {
  /**
   * Most chains pass through here on the way to visitElement; a literal, for instance, goes
   * visitJSLiteralExpression, visitJSExpression, visitJSElement, visitElement.
   */
  public void visitJSElement(@NotNull JSElement node) {
    visitElement(node);
  }

  /**
   * Every expression kind reaches visitJSElement only through this method, so an override here
   * sees literals, calls, assignments and the rest.
   */
  public void visitJSExpression(@NotNull JSExpression node) {
    visitJSElement(node);
  }

  public void visitJSThisExpression(@NotNull JSThisExpression node) {
    visitJSExpression(node);
  }

  public void visitJSDefinitionExpression(@NotNull JSDefinitionExpression node) {
    visitJSExpression(node);
  }

  /**
   * Destructuring nodes go straight to visitJSElement and skip visitJSExpression, so an expression
   * override does not see them.
   */
  public void visitJSDestructuringArray(@NotNull JSDestructuringArray node) {
    visitJSElement(node);
  }

  public void visitJSDestructuringObject(@NotNull JSDestructuringObject node) {
    visitJSElement(node);
  }

  public void visitJSDestructuringProperty(@NotNull JSDestructuringProperty node) {
    visitJSElement(node);
  }

  public void visitJSSpreadExpression(@NotNull JSSpreadExpression node) {
    visitJSExpression(node);
  }

  /**
   * The literal itself counts as an expression, but its properties reach visitJSProperty and then
   * visitJSElement, not visitJSExpression.
   */
  public void visitJSObjectLiteralExpression(@NotNull JSObjectLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSBinaryExpression(@NotNull JSBinaryExpression node) {
    visitJSExpression(node);
  }

  public void visitJSGeneratorExpression(@NotNull JSGeneratorExpression node) {
    visitJSExpression(node);
  }

  /**
   * Statements form a branch of their own beside expressions; both meet in visitJSElement.
   */
  public void visitJSStatement(@NotNull JSStatement node) {
    visitJSElement(node);
  }

  public void visitJSExpressionStatement(@NotNull JSExpressionStatement node) {
    visitJSStatement(node);
  }

  public void visitJSVarStatement(@NotNull JSVarStatement node) {
    visitJSStatement(node);
  }

  /** Visits any function, declared or an expression, before the visit of its kind; true when it is handled here, which skips that visit. */
  public boolean visitAsFunction(@NotNull JSFunction function) {
    // With the default false every function climbs on; a subclass returning true takes over
    // declarations, expressions and object-literal methods at once and skips their kind-specific
    // chain.
    return false;
  }

  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
    // A declaration is not an expression, so with visitAsFunction false it goes straight to
    // visitJSElement.
    if (!visitAsFunction(node)) visitJSElement(node);
  }

  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    // A function expression, unlike a declaration, passes through visitJSExpression.
    if (!visitAsFunction(node)) visitJSExpression(node);
  }

  public void visitJSVariable(@NotNull JSVariable node) {
    // Parameters and local variables come here as well, so an override of visitJSVariable, as in
    // JSSymbolVisitor, runs for them too.
    visitJSElement(node);
  }

  public void visitJSClass(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSClass node) {
    visitJSElement(node);
  }

  public void visitJSReferenceList(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSReferenceList node) {
    visitJSElement(node);
  }

  public void visitTypeScriptClass(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptClass node) {
    // Classes, interfaces and type aliases of TypeScript all reach visitJSClass, so an override
    // there sees all three.
    visitJSClass(node);
  }

  public void visitTypeScriptInterface(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface node) {
    visitJSClass(node);
  }

  public void visitTypeScriptTypeAlias(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias node) {
    visitJSClass(node);
  }

  public void visitTypeScriptTypeOperator(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator node) {
    // The TypeScript type kinds that describe a type, this one among them, meet in
    // visitJSTypeDeclaration before visitJSElement.
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptPartialType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptPartialType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptModule(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptModule node) {
    // Modules are neither statements nor classes here; they go straight to visitJSElement.
    visitJSElement(node);
  }

  public void visitTypeScriptImplicitModule(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule node) {
    visitJSElement(node);
  }

  public void visitTypeScriptImportStatement(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement node) {
    // A TypeScript import is a statement, while an ES6 import declaration goes straight to
    // visitElement and skips visitJSElement.
    visitJSStatement(node);
  }

  public void visitTypeScriptSingleType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTypePredicate(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptThisType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptExportAssignment(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment node) {
    visitJSStatement(node);
  }

  public void visitJSParameterList(@NotNull JSParameterList node) {
    visitJSElement(node);
  }

  public void visitJSParameter(@NotNull JSParameter node) {
    // A parameter climbs through visitJSVariable, then visitJSElement.
    visitJSVariable(node);
  }

  public void visitJSLocalVariable(@NotNull JSLocalVariable node) {
    visitJSVariable(node);
  }

  public void visitTypeScriptMappedType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTemplateLiteralType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTemplateLiteralTypeSpan(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptMappedTypeParameter(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter node) {
    // Unlike the mapped type itself, its parameter is not a type declaration and goes to
    // visitJSElement.
    visitJSElement(node);
  }

  public void visitTypeScriptFunctionSignature(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptPropertySignature(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptCallSignature(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature node) {
    visitJSElement(node);
  }

  public void visitJSLiteralExpression(@NotNull JSLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSIfStatement(@NotNull JSIfStatement node) {
    visitJSStatement(node);
  }

  public void visitJSConditionalExpression(@NotNull JSConditionalExpression node) {
    visitJSExpression(node);
  }

  public void visitJSReferenceExpression(@NotNull JSReferenceExpression node) {
    visitJSExpression(node);
  }

  public void visitJSPrefixExpression(@NotNull JSPrefixExpression node) {
    visitJSExpression(node);
  }

  public void visitJSPostfixExpression(@NotNull JSPostfixExpression node) {
    visitJSExpression(node);
  }

  public void visitJSLabeledStatement(@NotNull JSLabeledStatement node) {
    visitJSStatement(node);
  }

  public void visitJSTypeDeclaration(@NotNull com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration node) {
    visitJSElement(node);
  }

  public void visitJSForStatement(@NotNull JSForStatement node) {
    visitJSStatement(node);
  }

  public void visitJSForInStatement(@NotNull JSForInStatement node) {
    visitJSStatement(node);
  }

  public void visitJSWhileStatement(@NotNull JSWhileStatement node) {
    visitJSStatement(node);
  }

  public void visitJSDoWhileStatement(@NotNull JSDoWhileStatement node) {
    visitJSStatement(node);
  }

  public void visitJSYieldExpression(@NotNull JSYieldExpression node) {
    visitJSExpression(node);
  }

  public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
    visitJSStatement(node);
  }

  public void visitJSBreakStatement(@NotNull JSBreakStatement node) {
    visitJSStatement(node);
  }

  public void visitJSContinueStatement(@NotNull JSContinueStatement node) {
    visitJSStatement(node);
  }

  public void visitJSThrowExpression(@NotNull JSThrowExpression node) {
    // A throw expression and a throw statement take the two separate branches, expression and
    // statement.
    visitJSExpression(node);
  }

  public void visitJSThrowStatement(@NotNull JSThrowStatement node) {
    visitJSStatement(node);
  }

  public void visitJSSwitchStatement(@NotNull JSSwitchStatement node) {
    visitJSStatement(node);
  }

  public void visitJSTryStatement(@NotNull JSTryStatement node) {
    visitJSStatement(node);
  }

  /** A method of an object literal: a function first (see visitAsFunction), else a property. */
  public void visitJSFunctionProperty(@NotNull JSFunctionProperty node) {
    // Returning false from visitAsFunction makes an object-literal method visit as a property, so
    // JSSymbolVisitor's property handlers see methods too.
    if (!visitAsFunction(node)) visitJSProperty(node);
  }

  public void visitES6FunctionProperty(@NotNull com.intellij.lang.ecmascript6.psi.ES6FunctionProperty node) {
    // ES6 methods go through visitJSFunctionProperty and so through visitAsFunction as well.
    visitJSFunctionProperty(node);
  }

  public void visitJSNewExpression(@NotNull JSNewExpression node) {
    // A new expression counts as a call: for new a.B(x) the call visit runs, so JSSymbolVisitor's
    // call handlers also see constructor calls whose callee is a reference.
    visitJSCallExpression(node);
  }

  public void visitJSCallExpression(@NotNull JSCallExpression node) {
    visitJSExpression(node);
  }

  public void visitJSAssignmentExpression(@NotNull JSAssignmentExpression node) {
    // An assignment climbs through visitJSBinaryExpression and visitJSExpression, so an override
    // of either sees it.
    visitJSBinaryExpression(node);
  }

  public void visitJSFile(@NotNull JSFile node) {
    // The file ends in the platform's visitFile and not in visitJSElement.
    visitFile(node);
  }

  public void visitJSProperty(@NotNull JSProperty node) {
    visitJSElement(node);
  }

  public void visitJSDocComment(@NotNull com.intellij.lang.javascript.psi.jsdoc.JSDocComment node) {
    // A doc comment ends in visitComment, so a visitJSElement override does not see it.
    visitComment(node);
  }

  public void visitES6ImportDeclaration(@NotNull com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration node) {
    // ES6 import and export declarations skip visitJSElement and reach visitElement directly.
    visitElement(node);
  }

  public void visitES6ExportDeclaration(@NotNull com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration node) {
    visitElement(node);
  }

  public void visitES6ExportDefaultAssignment(@NotNull com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment node) {
    // A default export is a statement, unlike other export declarations.
    visitJSStatement(node);
  }

  public void visitES6ImportCall(@NotNull com.intellij.lang.ecmascript6.psi.ES6ImportCall node) {
    // A dynamic import call is an expression, but not a call expression, so call overrides do not
    // see it.
    visitJSExpression(node);
  }

  public void visitJSDestructuringElement(@NotNull JSDestructuringElement node) {
    visitJSElement(node);
  }

  public void visitJSIndexedPropertyAccessExpression(@NotNull JSIndexedPropertyAccessExpression node) {
    visitJSExpression(node);
  }

  public void visitJSCaseClause(@NotNull JSCaseClause node) {
    visitJSElement(node);
  }

  public void visitJSArrayLiteralExpression(@NotNull JSArrayLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSParenthesizedExpression(@NotNull JSParenthesizedExpression node) {
    visitJSExpression(node);
  }

  public void visitTypeScriptCastExpression(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression node) {
    // A TypeScript cast sits in the expression branch, not among the types.
    visitJSExpression(node);
  }

  public void visitJSArgumentList(@NotNull JSArgumentList node) {
    visitJSElement(node);
  }

  public void visitJSStringTemplateExpression(@NotNull com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression node) {
    visitJSExpression(node);
  }

  public void visitJSEmbeddedContent(@NotNull JSEmbeddedContent node) {
    visitJSElement(node);
  }

  public void visitTypeScriptParenthesizedType(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType node) {
    // A parenthesized type goes to visitJSElement, not visitJSTypeDeclaration like the other
    // TypeScript type kinds.
    visitJSElement(node);
  }

  public void visitES6FromClause(@NotNull com.intellij.lang.ecmascript6.psi.ES6FromClause node) {
    // A from clause also skips visitJSElement, as do the ES6 import and export declarations.
    visitElement(node);
  }

  public void visitES6NamespaceImportExport(@NotNull com.intellij.lang.ecmascript6.psi.ES6NamespaceImportExport node) {
    visitJSElement(node);
  }

  public void visitES6ImportExportSpecifierAlias(@NotNull com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias node) {
    visitJSElement(node);
  }

  public void visitES6ImportedBinding(@NotNull com.intellij.lang.ecmascript6.psi.ES6ImportedBinding node) {
    visitJSElement(node);
  }

  public void visitTypeScriptIndexSignature(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptTypeParameter(@NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter node) {
    visitJSElement(node);
  }

  public void visitImportSpecifier(@NotNull com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier node) {
    visitJSElement(node);
  }

  public void visitES7Decorator(@NotNull com.intellij.lang.javascript.psi.ecma6.ES7Decorator node) {
    visitJSElement(node);
  }

  public void visitES6DecoratorDeclaration(@NotNull com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration node) {
    visitJSElement(node);
  }

  public void visitJSAttributeList(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSAttributeList node) {
    visitJSElement(node);
  }

  public void visitJSDocTagNamepath(@NotNull com.intellij.lang.javascript.psi.jsdoc.JSDocTagNamepath node) {
    visitJSElement(node);
  }

  public void visitJSDocTagType(@NotNull com.intellij.lang.javascript.psi.jsdoc.JSDocTagType node) {
    visitJSElement(node);
  }

  public void visitAssertClause(@NotNull com.intellij.lang.javascript.psi.ecma6.JSAssertClause node) {
    // Assert clauses, like most remaining kinds, end in visitJSElement.
    visitJSElement(node);
  }
}
