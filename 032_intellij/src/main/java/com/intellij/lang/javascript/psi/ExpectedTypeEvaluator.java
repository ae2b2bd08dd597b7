/*
 * Works out the type that an expression's surrounding code expects it to have. The constructor
 * records the expression and its nearest ancestor that is not a parenthesized expression.
 * findExpectedType then sends that ancestor to this visitor, and whichever visit method matches
 * stores the answer in myResult. Answers include declared variable and parameter types, explicit
 * return types, Boolean for conditions and logical operators, the left operand's type, the switch
 * expression's type, a documented or default thrown type, a generic element type and a record
 * property type. Protected hooks let subclasses change the indexed-access, rest-parameter and
 * named-type defaults.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * for expressions on right side of assignment or binary operation, returns type of the left operand
 * for expressions in argument/parameter lists returns type of parameter
 *
 */
public class ExpectedTypeEvaluator extends JSElementVisitor {
  /**
   * The expression whose expected type is wanted; visit methods compare against it by identity.
   */
  protected final JSExpression myParent;
  /**
   * The first ancestor of myParent that is not a parenthesized expression; it is the node that
   * gets visited.
   */
  protected final PsiElement myGrandParent;
  /**
   * This stays null unless a visit method assigns it.
   */
  protected JSType myResult;

  public ExpectedTypeEvaluator(JSExpression parent) {
    myParent = parent;
    PsiElement grandParent = myParent.getParent();

    while (grandParent instanceof JSParenthesizedExpression) {
      grandParent = grandParent.getParent();
    }
    myGrandParent = grandParent;
  }

  @Nullable
  public JSType findExpectedType() {
    // When the ancestor's kind has no override here, the result remains null.
    myGrandParent.accept(this);
    return myResult;
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    myResult = node.getType();
  }

  @Override
  public void visitJSArgumentList(JSArgumentList node) {
    // When no parameter matches the argument's position, nothing is set.
    final JSParameterItem param = JSResolveUtil.findParameterForUsedArgument(myParent, node);
    if (param != null) {
      if (param.isRest()) {
        findRestParameterExpectedType(param);
      } else {
        myResult = param.getType();
      }
    }
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    final JSFunction fun = (JSFunction)PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);

    if (fun != null) {
      final JSType returnType = fun.getReturnType();
      final JSTypeSource typeSource = returnType != null ? returnType.getSource() : null;

      // Only explicitly declared return types are used; an inferred return type gives no result.
      if (returnType != null && typeSource.isExplicitlyDeclared()) {
        myResult = returnType;
      }
    }
  }

  @Override
  public void visitJSIfStatement(JSIfStatement node) {
    if (node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  public void visitJSLoopStatement(JSLoopStatement node) {
    if (node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    // Example: for `!!x` with x as the expression, the visited node is the inner `!x`, whose
    // parent is also '!', so nothing is set. For the inner `!x` itself, the visited node is the
    // outer '!', so Boolean is expected.
    if (JSTokenTypes.EXCL == node.getOperationSign() &&
        (!(node.getParent() instanceof JSPrefixExpression) ||
         JSTokenTypes.EXCL != ((JSPrefixExpression)node.getParent()).getOperationSign())
      ) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();

    if (lOperand != null) {
      // The operand is mapped through getOriginalElement so that resolution works on the original
      // element rather than on a copy.
      lOperand = (JSExpression) PsiUtilCore.getOriginalElement(lOperand, lOperand.getClass());

      if (lOperand instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();

        if (expression instanceof JSReferenceExpression) {
          PsiElement resolve = ((JSReferenceExpression)expression).resolve();

          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return; // do not resolve self-reference in initializer
          }
        }
      }
      myResult = JSResolveUtil.getQualifiedExpressionJSType(lOperand, myGrandParent.getContainingFile());
    }
  }

  @Override
  public void visitJSArrayLiteralExpression(final JSArrayLiteralExpression node) {
    // This applies to an array literal that sits directly inside a new expression. When that
    // expression's type is generic, its first type argument becomes the element type; with no
    // arguments, getFirstItem gives null.
    if (myGrandParent.getParent() instanceof JSNewExpression) {
      final JSType type = JSResolveUtil.getQualifiedExpressionJSType((JSExpression)myGrandParent.getParent(),
                                                                     myGrandParent.getContainingFile());
      if (type instanceof JSGenericTypeImpl) {
        myResult = ContainerUtil.getFirstItem(((JSGenericTypeImpl)type).getArguments());
      }
    }
  }

  @Override
  public void visitJSThrowStatement(JSThrowStatement node) {
    JSFunction fun = PsiTreeUtil.getParentOfType(myParent, JSFunction.class);

    if (fun != null) {
      PsiElement docComment = JSDocumentationUtils.findDocComment(fun);
      if (docComment != null) {
        final Ref<String> throwsTypeFromCommentRef = new Ref<String>();

        // Each THROWS match that has a name overwrites the reference, so the last matching tag in
        // the comment wins. Returning true keeps the scan going.
        JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), new JSDocumentationProcessor() {
          @Override
          public boolean needsPlainCommentData() {
            return false;
          }

          @Override
          public boolean onCommentLine(@NotNull String line) {
            return false;
          }

          @Override
          public void postProcess() {}

          @Override
          public boolean onPatternMatch(@NotNull final MetaDocType type,
                                        @Nullable final String matchName,
                                        @Nullable final String matchValue,
                                        @Nullable final String remainingLineContent,
                                        @NotNull final String line,
                                        @NotNull final String patternMatched) {
            if (type == MetaDocType.THROWS && matchName != null) {
              throwsTypeFromCommentRef.set(matchName);
            }
            return true;
          }
        });

        final String throwsTypeFromComment = throwsTypeFromCommentRef.get();
        if (throwsTypeFromComment != null) {
          myResult = JSTypeUtils.createType(throwsTypeFromComment, JSTypeSourceFactory.createTypeSource(myGrandParent, true));
          return;
        }
      }
    }
    // This is reached when there is no enclosing function, no doc comment or no named throws tag.
    myResult = createNamedType("Error", myGrandParent);
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    if (node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
    else {
      // The branches of a conditional take the expected type of the whole conditional, as computed
      // by the dialect-specific handler.
      myResult = JSDialectSpecificHandlersFactory.findExpectedType(node);
    }
  }

  @Override
  public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
    if (node.getIndexExpression() == myParent) {
      evaluateIndexedAccessType(node);
    }
  }

  protected void evaluateIndexedAccessType(final JSIndexedPropertyAccessExpression node) {
    // The index defaults to the "number" named type; subclasses may override this.
    myResult = createNamedType("number", myGrandParent);
  }

  @Override
  public void visitJSBinaryExpression(JSBinaryExpression node) {
    // Only the right operand gets an expected type. Example: in `s + x`, x expects the type of s,
    // while `||` and `&&` expect Boolean.
    if (JSUtils.unparenthesize(node.getROperand()) == myParent) {
      final IElementType opType = node.getOperationSign();

      if (JSTokenTypes.OROR != opType && JSTokenTypes.ANDAND != opType) {
        JSExpression lOperand = node.getLOperand();
        if (lOperand != null) {
          myResult = JSResolveUtil.getQualifiedExpressionJSType(lOperand, myGrandParent.getContainingFile());
        }
      } else {
        myResult = createNamedType("Boolean", myGrandParent);
      }
    }
  }

  @Override
  public void visitJSCaseClause(JSCaseClause node) {
    if (node.getCaseExpression() == myParent) {
      // A case label expects the type of the nearest enclosing switch expression.
      final JSSwitchStatement switchStatement = (JSSwitchStatement)PsiTreeUtil.getParentOfType(myGrandParent, JSSwitchStatement.class);
      if (switchStatement != null) {
        final JSExpression switchExpression = switchStatement.getSwitchExpression();

        if (switchExpression != null) {
          myResult = JSResolveUtil.getQualifiedExpressionJSType(switchExpression, myGrandParent.getContainingFile());
        }
      }
    }
  }

  protected void findRestParameterExpectedType(final JSParameterItem param) {
    // A rest parameter yields Object whatever its declared type, with the expression itself as the
    // type-source context.
    myResult = createNamedType("Object", myParent);
  }

  /**
   * Named types made here are marked with the explicit-source flag and use JSContext.INSTANCE.
   */
  protected JSType createNamedType(final String name, PsiElement context) {
    return JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context, true), JSContext.INSTANCE);
  }

  @Override
  public void visitJSProperty(final JSProperty node) {
    final PsiElement parent = node.getParent();
    // A property value expects the type of the same-named member of its object literal's expected
    // type. This applies only when that type, after getValuableType, is a record type containing
    // the name.
    if (parent instanceof JSObjectLiteralExpression) {
      JSType parentExpectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSObjectLiteralExpression)parent);
      parentExpectedType = JSTypeUtils.getValuableType(parentExpectedType);

      final String name = node.getName();

      if (parentExpectedType instanceof JSRecordType && name != null) {
        final JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentExpectedType).findPropertySignature(name);
        if (propertySignature != null) {
          myResult = propertySignature.getType();
        }
      }
    }

    // The superclass visit runs after the lookup, whether or not a result was found.
    super.visitJSProperty(node);
  }
}
