/*
 * Works out the type an expression is expected to have from the construct that encloses it. The
 * constructor keeps the expression and its nearest enclosing element above any parentheses.
 * findExpectedType lets that enclosing element accept this visitor, so the visit method for its
 * kind runs. That method fills in either a type name plus the element to resolve it against, or a
 * ready type object. The ready type wins, and if neither is set the result is null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpectedTypeEvaluator extends JSElementVisitor {
  protected final JSExpression myParent;
  protected final PsiElement myGrandParent;
  /**
   * Type name set by a visit method; findExpectedType turns it into a type whose source is
   * myScope.
   */
  protected String myType;
  protected PsiElement myScope;
  /**
   * Ready-made type set by some visit methods; when non-null it is returned in preference to
   * myType.
   */
  protected JSType myResult;

  public ExpectedTypeEvaluator(JSExpression parent) {
    myParent = parent;
    PsiElement grandParent = myParent.getParent();

    // Climbs past parenthesized expressions so the visited element is the first real enclosing
    // construct; myParent itself stays the inner expression.
    while (grandParent instanceof JSParenthesizedExpression) {
      grandParent = grandParent.getParent();
    }
    
    myGrandParent = grandParent;
  }

  @Nullable
  public JSType findExpectedType() {
    // Dispatches to the visit method for the grandparent's kind, which stores its answer in the
    // fields; the fields are never reset between calls.
    myGrandParent.accept(this);
    // A ready type in myResult is returned as is; otherwise the name in myType becomes a type
    // resolved against myScope.
    return myResult != null ? myResult :
           myType != null ? JSTypeUtils.createType(myType, JSTypeSourceFactory.createTypeSource(myScope, true)) :
           null;
  }

  public void visitJSVariable(JSVariable node) {
    myScope = myGrandParent;
    myType = node.getTypeString();
  }

  public void visitJSArgumentList(JSArgumentList node) {
    // Maps the argument to the parameter it fills, which is either a source parameter or an index
    // proxy, each handled below.
    final PsiElement param = JSResolveUtil.findNonMirrorParameterForUsedArgument(myParent, node);

    if (param instanceof JSParameter) {
      myType = ((JSParameter)param).getTypeString();
      myScope = param;
      // A rest parameter collects several arguments, so its declared type is replaced with the
      // per-argument type from the overridable findRestParameterExpectedType.
      if (((JSParameter)param).isRest()) findRestParameterExpectedType((JSParameter)param);
    } else if (param instanceof JSNamedElementProxy) {
      myType = ((JSNamedElementProxy)param).getIndexItem().getTypeString();
      myScope = param;

      if (((JSNamedElementProxy)param).getIndexItem().isRestParameter()) {
        // The proxy is unwrapped to a JSParameter so the same rest handling applies.
        findRestParameterExpectedType((JSParameter) JSResolveUtil.unwrapProxy(param));
      }
    }
  }

  public void visitJSReturnStatement(JSReturnStatement node) {
    final JSFunction fun = PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);
    if (fun != null) {
      final JSTypeSource typeSource = fun.getReturnType().getSource();

      // Only an explicitly declared return type, or one with no known source, is used, so an
      // inferred return type is not treated as an expectation.
      if (typeSource == null || typeSource.isExplicitlyDeclared()) {
        myScope = fun;
        myType = fun.getReturnTypeString();
      }
    }
  }

  public void visitJSIfStatement(JSIfStatement node) {
    // Only the condition position expects Boolean; an expression in a branch gets nothing here.
    if (node.getCondition() == myParent) {
      myType = "Boolean";
      myScope = myGrandParent;
    }
  }

  public void visitJSLoopStatement(JSLoopStatement node) {
    if (node.getCondition() == myParent) {
      myType = "Boolean";
      myScope = myGrandParent;
    }
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    if (JSTokenTypes.EXCL == node.getOperationSign()) {
      // do not want double negation
      final PsiElement parent = node.getParent();

      // For !!x this skips the inner negation: when this ! sits directly under another !, x gets
      // no Boolean expectation.
      if (!(parent instanceof JSPrefixExpression) || JSTokenTypes.EXCL != ((JSPrefixExpression)parent).getOperationSign()) {
        myType = "Boolean";
        myScope = myGrandParent;
      }
    }
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression assignmentExpression) {
    JSExpression lOperand = assignmentExpression.getLOperand();

    if (lOperand != null) {
      // Uses the original element if lOperand is a copy, so resolution runs against the original
      // tree.
      lOperand = (JSExpression)PsiUtilCore.getOriginalElement(lOperand, lOperand.getClass());

      if (lOperand instanceof JSDefinitionExpression) {
        // calculate expected type (unless we are changing def expression inside definition itself return immediately)
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();

        if (expression instanceof JSReferenceExpression) {
          // When the left side is a definition whose reference resolves to itself, it defines the
          // name rather than carrying a type, so nothing is set.
          if (JSResolveUtil.isSameReference((JSReferenceExpression)expression, ((JSReferenceExpression)expression).resolve())) {
            return; // self type cast not possible, do not calc type
          }
        }
      }
      // The assigned value is expected to have the left operand's type, e.g. in obj.count = v, v
      // is expected to have the type of obj.count.
      myType = JSResolveUtil.getQualifiedExpressionType(lOperand, myGrandParent.getContainingFile());

      myScope = lOperand;
    }
  }

  public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
    // Only array literals used directly as the argument of a new expression are handled; the
    // generic argument of the constructed type becomes the expected element type.
    if (myGrandParent.getParent() instanceof JSNewExpression) {
      final String expressionType = JSResolveUtil.getExpressionType((JSExpression)myGrandParent.getParent(),
                                                                    myGrandParent.getContainingFile());
      if (expressionType != null) {
        final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(expressionType);
        if (signature != null) {
          myType = signature.genericType;
          myScope = myGrandParent;
        }
      }
    }
  }

  public void visitJSThrowStatement(JSThrowStatement node) {
    // Error is the fallback; a throws tag naming a type in the enclosing function's doc comment
    // replaces it, while the scope stays the throw statement.
    myType = "Error";
    myScope = myGrandParent;

    final JSFunction fun = PsiTreeUtil.getParentOfType(myParent, JSFunction.class);

    if (fun != null) {
      final PsiElement docComment = JSDocumentationUtils.findDocComment(fun);

      if (docComment != null) {
        final Ref<String> throwsTypeFromCommentRef = new Ref<>();
        JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), new JSDocumentationProcessor() {
          @Override
          public boolean needsPlainCommentData() {
            return false;
          }

          @Override
          public boolean onPatternMatch(@NotNull MetaDocType type,
                                        @Nullable String matchName,
                                        @Nullable String matchValue,
                                        @Nullable String remainingLineContent,
                                        @NotNull String line,
                                        @NotNull String patternMatched) {
            // Only throws tags that name a type are recorded.
            if (type == MetaDocType.THROWS && matchName != null) {
              throwsTypeFromCommentRef.set(matchName);
            }
            return true;
          }

          @Override
          public boolean onCommentLine(@NotNull String line) { return false; }

          @Override
          public void postProcess() {

          }
        });

        final String throwsTypeFromComment = throwsTypeFromCommentRef.get();
        if (throwsTypeFromComment != null) {
          myType = throwsTypeFromComment;
        }
      }
    }
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    if (node.getCondition() == myParent) {
      myType = "Boolean";
      myScope = myGrandParent;
    } else {
      // Any position other than the condition, such as a branch, is typed by the dialect-specific
      // handler, stored as a ready type.
      myResult = JSDialectSpecificHandlersFactory.findExpectedType(node);
    }
  }

  @Override
  public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
    // Only the index position is typed; the object being indexed gets nothing.
    if (node.getIndexExpression() == myParent) {
      myScope = myGrandParent;
      evaluateIndexedAccessType(node);
    }
  }

  protected void evaluateIndexedAccessType(JSIndexedPropertyAccessExpression node) {
    // Index expressions are expected to be instance values of the named type number; protected so
    // subclasses can type indexes differently.
    myResult = JSNamedType.createType("number", JSTypeSourceFactory.createTypeSource(myScope, true), JSNamedType.StaticOrInstance.INSTANCE);
  }

  @Override
  public void visitJSBinaryExpression(JSBinaryExpression node) {
    // Only the right operand is typed, against the left: for a == b, b is expected to have a's
    // type, while for || and && it is Boolean.
    if (JSUtils.unparenthesize(node.getROperand()) == myParent) {
      myScope = myGrandParent;

      final IElementType opType = node.getOperationSign();

      if (JSTokenTypes.OROR == opType || JSTokenTypes.ANDAND == opType) {
        myType = "Boolean";
      }
      else {
        final JSExpression lOperand = node.getLOperand();

        if (lOperand != null) {
          myType = JSResolveUtil.getQualifiedExpressionType(lOperand, myGrandParent.getContainingFile());
        }
      }
    }
  }

  @Override
  public void visitJSCaseClause(JSCaseClause caseStatement) {
    // A case label is expected to have the switch expression's type; the scope is set even when no
    // switch or switch expression is found.
    if (caseStatement.getCaseExpression() == myParent) {
      final JSSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(myGrandParent, JSSwitchStatement.class);

      if (switchStatement != null) {
        final JSExpression switchExpression = switchStatement.getSwitchExpression();

        if (switchExpression != null) {
          myType = JSResolveUtil.getQualifiedExpressionType(switchExpression, myGrandParent.getContainingFile());
        }
      }

      myScope = myGrandParent;
    }
  }

  protected void findRestParameterExpectedType(JSParameter parameter) {
    // Each value passed to a rest parameter defaults to Object, resolved against the argument
    // itself.
    myType = "Object";
    myScope = myParent;
  }
}
