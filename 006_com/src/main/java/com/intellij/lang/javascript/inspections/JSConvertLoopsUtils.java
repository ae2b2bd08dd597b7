/*
 * Builds JavaScript loop statements from text templates and fills them with code taken from
 * existing loops or forEach calls. getForInStatementFromCall turns a qualified forEach call into a
 * for-of or indexed for loop. The callback's parameters name the item and the index, and the
 * call's qualifier becomes the collection. updateForInBody then either calls a named callback or
 * moves an inline callback's body in, rewriting its returns as continue.
 * getIndexedStatementFromForOf turns a for-of loop into an indexed loop over the same collection,
 * and the remaining predicates check a call's shape and its collection's type.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertLoopsUtils {
  /**
   * Expanded with index name, index name, length expression and index name: "i" and
   * "people.length" give for (let i = 0; i < people.length; i++){}, whose empty block body is
   * filled in later.
   */
  @NotNull
  private static final String INDEXED_FOR_IN_TEXT = "for (let %s = 0; %s < %s; %s++){}";
  /**
   * Item name, then collection: "p" and "people" give for (const p of people) {}.
   */
  @NotNull
  private static final String FOR_OF_TEXT = "for (const %s of %s) {}";
  /**
   * Index name, collection, item and semicolon, e.g. let i = people.indexOf(p); it gives a for-of
   * body a value for the callback's index parameter.
   */
  @NotNull
  private static final String INDEX_TEXT = "let %s = %s.indexOf(%s)%s";
  @NotNull
  private static final String ITEM_TEXT = "%s = %s[%s]%s";
  /**
   * Loop variable name used when the callback declares no parameters, because a for-of header
   * needs one.
   */
  @NotNull
  private static final String IGNORED = "ignored";

  /**
   * Selects the template in getForInStatementFromCall: FOR_OF makes the item the loop variable,
   * INDEXED counts an index up to the collection's length.
   */
  enum LoopType {
    FOR_OF, INDEXED
  }

  /**
   * @param collectionExpressionText collection expression text of the form: people, this.people
   * @param indexText                text with index name (without type), likes i
   * @param context                  context for creation of statement
   */
  @NotNull
  private static JSLoopStatement getPlainIndexedForInStatement(@NotNull final String collectionExpressionText,
                                                       @NotNull final String indexText,
                                                       @NotNull final PsiElement context) {
    // The bound is written as collection.length, so the collection text is evaluated again on each
    // check of the condition.
    final String collectionExpressionLengthText = collectionExpressionText + ".length";
    final String text = String.format(INDEXED_FOR_IN_TEXT, indexText, indexText, collectionExpressionLengthText, indexText);
    final JSLoopStatement statement = JSPsiElementFactory.createJSStatement(text, context, JSForStatement.class);
    return statement;
  }

  /**
   * @param collectionExpressionText collection expression text of the form: people, this.people
   * @param itemText                 text with item name (without type), likes p
   * @param context                  context for creation of statement
   * @return forIn statement without a body of the form:
   * <code>
   * for (const p of people) {}
   * </code>
   */
  @NotNull
  private static JSLoopStatement getPlainForInStatement(@NotNull final String collectionExpressionText,
                                                 @NotNull final String itemText,
                                                 @NotNull final PsiElement context) {
    final String text = String.format(FOR_OF_TEXT, itemText, collectionExpressionText);
    final JSLoopStatement statement = JSPsiElementFactory.createJSStatement(text, context, JSForInStatement.class);
    return statement;
  }

  /**
   * Fills the empty loop body for a forEach call. When the call's first argument is a reference, a
   * call to that named callback with itemText is inserted, e.g. "handle" and "p,i" give
   * handle(p,i);. Otherwise the inline function's body is moved in and its returns become
   * continue. The call needs at least one argument; a non-call element leaves the body unchanged.
   * Callers must keep using the returned block.
   */
  private static JSBlockStatement updateForInBody(@NotNull JSElement jsExpression,
                                                 @NotNull JSFunction function,
                                                 @NotNull String itemText,
                                                 @NotNull JSBlockStatement forOfBlockBody) {
    if (jsExpression instanceof JSCallExpression) {
      if (((JSCallExpression)jsExpression).getArguments()[0] instanceof JSReferenceExpression) {
        String semicolon = JSCodeStyleSettings.getSemicolon(forOfBlockBody);
        String callText = String.format("%s(%s)%s",
                                        ((JSCallExpression)jsExpression).getArguments()[0].getText(),
                                        itemText,
                                        semicolon);
        JSStatement callStatement = JSPsiElementFactory.createJSStatement(callText, jsExpression);
        // Inserting after the block's first child places the statement ahead of any statements
        // already in the block.
        JSChangeUtil.doAddAfter(forOfBlockBody, callStatement, forOfBlockBody.getFirstChild());
      }
      else {
        // moveFunctionBody returns a different block, so the variable is reassigned before returns
        // are rewritten.
        forOfBlockBody = JSFunctionsRefactoringUtil.moveFunctionBody(function, forOfBlockBody);
        replaceReturnWithContinue(forOfBlockBody);
      }
    }
    return forOfBlockBody;
  }

  /**
   * add statement like this:
   * <this>let i = people.indexOf(p)</this>
   * <this>p</this> - element of collection <this>people</this>
   */
  public static void addIndexStatementText(@NotNull final String indexText,
                                           @NotNull final String itemText,
                                           @NotNull final String collectionExpressionText,
                                           @NotNull final JSBlockStatement forOfBlockBody) {
    String semicolon = JSCodeStyleSettings.getSemicolon(forOfBlockBody);
    final String indexStatementText = String.format(INDEX_TEXT, indexText, collectionExpressionText, itemText, semicolon);
    final JSStatement indexStatement = JSPsiElementFactory.createJSStatement(indexStatementText, forOfBlockBody);
    // Each statement added this way lands ahead of what the block already holds.
    // getForInStatementFromCall calls this after updateForInBody, so the index declaration comes
    // before the moved callback body.
    JSChangeUtil.doAddAfter(forOfBlockBody, indexStatement, forOfBlockBody.getFirstChild());
  }

  /**
   * A bare return inside the copied callback becomes continue. A return with a value becomes a
   * block holding a statement of that value followed by continue, so the expression is still
   * evaluated.
   */
  public static void replaceReturnWithContinue(@NotNull final JSBlockStatement forOfBlockBody) {
    String semicolon = JSCodeStyleSettings.getSemicolon(forOfBlockBody);
    // Returns are collected first and replaced afterwards, so the walk never runs over nodes that
    // are being replaced.
    for (final JSReturnStatement returnStatement : getReturnStatements(forOfBlockBody)) {
      final JSExpression returnExpression = returnStatement.getExpression();
      if (returnExpression == null) {
        final JSStatement breakStatement = JSPsiElementFactory.createJSStatement("continue" + semicolon, returnStatement);
        returnStatement.replace(breakStatement);
        continue;
      }
      // Example: return log(p) becomes { log(p); continue; }, so the expression's side effects
      // remain while the iteration ends.
      final JSStatement expressionStatement = JSPsiElementFactory.createJSStatement(
        "{\n" + returnExpression.getText() + semicolon + "\ncontinue" + semicolon + "\n}", returnStatement);
      returnStatement.replace(expressionStatement);
    }
  }

  @NotNull
  private static Collection<JSReturnStatement> getReturnStatements(@NotNull final JSBlockStatement forOfBlockBody) {
    final ArrayList<JSReturnStatement> returnStatements = new ArrayList<>();
    // The visitor skips nested functions, and skipLambdas returning true extends that to lambdas,
    // so only returns belonging to the moved body itself are rewritten.
    forOfBlockBody.accept(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
      @Override
      protected boolean skipLambdas() {
        return true;
      }

      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        super.visitJSReturnStatement(node);
        returnStatements.add(node);
      }
    });
    return returnStatements;
  }

  /**
   * add statement like this:
   * <this>let p = people[i]</this>
   * <this>p</this> - element of collection <this>people</this>
   */
  private static void addItemStatementText(@NotNull final String itemText,
                                           @NotNull final String indexText,
                                           @NotNull final String collectionExpressionText,
                                           @NotNull final JSStatement forOfBlockBody,
                                           boolean needLetKeyword) {
    String semicolon = JSCodeStyleSettings.getSemicolon(forOfBlockBody);
    // Without let, the item is assigned to an existing variable, as needed for a loop written for
    // (p of people); "p", "people" and "i" give p = people[i];.
    String declarationText = needLetKeyword ? "let %s = %s[%s]%s" : "%s = %s[%s]%s";
    final String itemStatementText = String.format(declarationText, itemText, collectionExpressionText, indexText, semicolon);
    final JSStatement itemStatement = JSPsiElementFactory.createJSStatement(itemStatementText, forOfBlockBody);
    JSChangeUtil.doAddAfter(forOfBlockBody, itemStatement, forOfBlockBody.getFirstChild());
  }

  @Nullable
  private static JSExpression getCollectionExpression(@NotNull JSCallExpression callExpression) {
    // Returns the qualifier of the called method, e.g. this.people for this.people.forEach(f).
    // Returns null when the callee is not a reference or has no qualifier.
    final JSExpression methodExpression = callExpression.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return null;
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
    final JSExpression collectionExpression = referenceExpression.getQualifier();
    if (collectionExpression == null) return null;
    return collectionExpression;
  }

  @Nullable
  public static JSFunction getFunction(@NotNull final JSCallExpression callExpression) {
    // Reads the callback from the first argument, so at least one argument is required. An inline
    // function expression is returned as is, a reference is resolved to the function it names
    // where possible, and any other argument gives null.
    final JSExpression argument = callExpression.getArguments()[0];
    if (argument instanceof JSFunctionExpression) return (JSFunction)argument;
    if (argument instanceof JSReferenceExpression) {
      return JSPsiImplUtils.getPossibleFunction(((JSReferenceExpression)argument).resolve());
    }
    return null;
  }

  public static boolean isForEachCall(@NotNull final JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    // True only for a qualified forEach with exactly one argument: people.forEach(f) passes, while
    // forEach(f) and people.forEach(f, ctx) fail. This also guarantees the argument at index 0
    // that the other methods read.
    return methodExpression instanceof JSReferenceExpression &&
           "forEach".equals(((JSReferenceExpression)methodExpression).getReferenceName()) &&
           ((JSReferenceExpression)methodExpression).getQualifier() != null &&
           callExpression.getArguments().length == 1;
  }

  @NotNull
  public static JSStatement getIndexedStatementFromForOf(@NotNull final JSForInStatement forInStatement) {
    // Builds an indexed loop over the same collection as a new statement and leaves the tree
    // unchanged. When the collection, the body or the loop variable is missing, the original
    // statement itself is returned, so callers can tell by identity that nothing was built.
    final JSExpression collectionExpression = forInStatement.getCollectionExpression();
    if (collectionExpression == null) {
      return forInStatement;
    }
    final JSStatement oldBodyBlock = forInStatement.getBody();
    if (oldBodyBlock == null) {
      return forInStatement;
    }
    String itemText;
    // A declared loop variable gets a fresh let declaration even when it was const; a loop over an
    // existing variable only reassigns it.
    boolean needLetKeyword = true;
    final String collectionExpressionText = collectionExpression.getText();
    final JSVarStatement declarationStatement = forInStatement.getVarDeclaration();
    if (declarationStatement == null) {
      final JSExpression variableExpression = forInStatement.getVariableExpression();
      if (variableExpression == null) {
        return forInStatement;
      }
      itemText = variableExpression.getText();
      needLetKeyword = false;
    }
    else {
      // we have JSVarStatement as declarationStatement
      // but only one variable may be declared at for...of loop:
      // for (const p of xxx),
      // so, [0] is correct
      itemText = declarationStatement.getDeclarations()[0].getText();
    }

    // The index name is derived from "i" by ensureUniqueVariableName, checked at the loop's
    // position.
    String indexTextWithoutType = JSNameSuggestionsUtil.ensureUniqueVariableName("i", forInStatement, new HashSet<>(), false);
    JSLoopStatement plainIndexedForInStatement = getPlainIndexedForInStatement(collectionExpressionText, indexTextWithoutType, forInStatement);
    JSStatement forOfBlockBody = plainIndexedForInStatement.getBody();
    assert forOfBlockBody != null;
    // A copy of the old body replaces the template's empty block, and the item statement goes to
    // its top. For example, for (const p of people) { use(p) } becomes for (let i = 0; i <
    // people.length; i++) { let p = people[i]; use(p) }.
    forOfBlockBody = JSChangeUtil.replaceStatement(forOfBlockBody, (JSStatement)oldBodyBlock.copy());
    addItemStatementText(itemText, indexTextWithoutType, collectionExpressionText, forOfBlockBody, needLetKeyword);
    return plainIndexedForInStatement;
  }

  @Nullable
  public static JSStatement getForInStatementFromCall(@NotNull final JSCallExpression callExpression,
                                                      @NotNull final JSFunction function,
                                                      @NotNull final LoopType loopType) {
    // Converts a forEach call into a loop of the given type and returns it without touching the
    // call. Returns null when the call has no qualifier; the call needs at least one argument.
    final JSParameterListElement[] parameters = function.getParameterVariables();
    // Texts "with type" are the parameters' full text, including any annotation, and are used in
    // declarations. Texts "without type" are plain names, used in headers and expressions. The
    // defaults apply when the callback has fewer parameters.
    String itemTextWithType = IGNORED;
    String itemTextWithoutType = IGNORED;
    String indexTextWithType = "i";
    String indexTextWithoutType = "i";
    List<String> callArgsForReferenceFunction = new ArrayList<>();
    boolean hasItemText = parameters.length > 0;
    boolean hasIndexText = parameters.length > 1;
    if (hasItemText) {
      final JSParameterListElement item = parameters[0];
      itemTextWithType = item.getText();
      // A parameter whose name is null falls back to its full text.
      itemTextWithoutType = item.getName() == null ? itemTextWithType : item.getName();
      callArgsForReferenceFunction.add(itemTextWithoutType);
    }
    if (hasIndexText) {
      final JSParameterListElement index = parameters[1];
      indexTextWithType = index.getText();
      indexTextWithoutType = index.getName() == null ? indexTextWithType : index.getName();
      callArgsForReferenceFunction.add(indexTextWithoutType);
    }
    JSExpression expression = getCollectionExpression(callExpression);
    if (expression == null) {
      return null;
    }
    String collectionExpressionText = expression.getText();
    JSLoopStatement plainForInStatement;
    switch (loopType) {
      case FOR_OF:
        plainForInStatement = getPlainForInStatement(collectionExpressionText, itemTextWithoutType, function);
        break;
      case INDEXED:
        plainForInStatement = getPlainIndexedForInStatement(collectionExpressionText, indexTextWithoutType, function);
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + loopType);
    }
    JSBlockStatement forOfBlockBody = (JSBlockStatement)plainForInStatement.getBody();
    assert forOfBlockBody != null;
    // Arguments for a call to a named callback: "p,i" for callback parameters p and i, or empty
    // when it declares none.
    String args = String.join(",", callArgsForReferenceFunction);
    forOfBlockBody = updateForInBody(callExpression, function, args, forOfBlockBody);
    // The value the loop header doesn't supply is declared at the top of the body. For for-of that
    // is the index, e.g. let i: number = people.indexOf(p);. For indexed loops it is the item,
    // e.g. let p = people[i];.
    if (hasIndexText && loopType == LoopType.FOR_OF) {
      addIndexStatementText(indexTextWithType, itemTextWithoutType, collectionExpressionText, forOfBlockBody);
    }
    if (hasItemText && loopType == LoopType.INDEXED) {
      addItemStatementText(itemTextWithType, indexTextWithoutType, collectionExpressionText, forOfBlockBody, true);
    }
    return plainForInStatement;
  }

  /**
   * True for an object literal, or for a reference resolving to a variable initialized with one,
   * such as obj in const obj = {a: 1}. Only JSReferenceExpressionImpl references are resolved.
   */
  public static boolean isObjectLiteral(@NotNull JSExpression jsExpression) {
    if (jsExpression instanceof JSObjectLiteralExpression) return true;
    if (!(jsExpression instanceof JSReferenceExpressionImpl)) return false;
    PsiElement resolve = ((JSReferenceExpressionImpl)jsExpression).resolve();
    if (!(resolve instanceof JSVariable)) return false;
    final JSExpression initializer = ((JSVariable)resolve).getInitializer();
    return (initializer instanceof JSObjectLiteralExpression);
  }

  public static boolean isCallExpressionObjectLiteral(@NotNull JSCallExpression callExpression) {
    // Applies isObjectLiteral to the forEach qualifier; the result is false when there is no
    // qualifier.
    JSExpression collectionExpression = getCollectionExpression(callExpression);
    if (collectionExpression == null) return false;
    return isObjectLiteral(collectionExpression);
  }

  public static boolean isArrayType(@Nullable JSCallExpression callExpression) {
    if (callExpression == null) return false;
    JSExpression collectionExpression = getCollectionExpression(callExpression);
    return isArrayType(collectionExpression);
  }

  public static boolean isArrayType(@Nullable JSExpression expression) {
    // An array literal counts directly; any other expression counts when its resolved type is
    // array-like.
    if (expression instanceof JSArrayLiteralExpression) return true;
    return JSTypeUtils.isArrayLikeType(JSResolveUtil.getExpressionJSType(expression));
  }
}
