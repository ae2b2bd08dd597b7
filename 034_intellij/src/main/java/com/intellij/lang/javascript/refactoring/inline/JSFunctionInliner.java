/*
 * Inlines a JavaScript function at its usages and then deletes its definition. handleFunction
 * first rejects functions it cannot inline and shows why; then inlineUsage rewrites each usage,
 * and removeDefinition deletes the declaration. buildReplacement rewrites the function's source as
 * text: it substitutes arguments for parameters, the call's qualifier for this, and prefixes for
 * class members, and buildReplacementFunction reparses the result. A call becomes the body's
 * statements or its single result expression, while a non-call reference becomes a function
 * expression. Two precomputed reference summaries, one for the whole function and one for its
 * body, drive module conflict checks and import insertion.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the state for inlining one function: the element whose usages are rewritten and the
 * function whose source is copied, both fixed at construction.
 */
class JSFunctionInliner implements JSInlineHandler.Inliner {
  @NotNull private final PsiElement myElement;
  @NotNull private final JSFunction myFunction;
  private final ES6ReferenceExpressionsInfo myNonCallReferenceExpressionsInfo;
  private final ES6ReferenceExpressionsInfo myReferenceExpressionsInfoForCall;

  JSFunctionInliner(@NotNull PsiElement element, @NotNull JSFunction function) {
    myElement = element;
    myFunction = function;
    PsiElement module = ES6PsiUtil.findExternalModule(function);
    // Summary of the references inside the whole function, used when a usage is replaced by a
    // complete function expression.
    myNonCallReferenceExpressionsInfo = ES6ReferenceExpressionsInfo.getInfo(function, module);
    JSElement body = JSPsiImplUtils.getFunctionBody(function);
    // Only the body is pasted into a call site, so calls get a summary of the body alone; a
    // function without a body gets the empty summary.
    myReferenceExpressionsInfoForCall = body != null ? ES6ReferenceExpressionsInfo.getInfo(body, module) : ES6ReferenceExpressionsInfo.EMPTY;
  }

  @Override
  public void checkConflicts(@NotNull PsiReference reference, @NotNull MultiMap<PsiElement, String> conflicts) {
    JSReferenceExpression referenceExpression = ObjectUtils.tryCast(reference.getElement(), JSReferenceExpression.class);
    if (referenceExpression == null) return;

    if (myElement instanceof JSAttributeListOwner) {
      // Checks that the member stays accessible from the usage's location, so a private or
      // protected member inlined elsewhere is reported.
      JSRefactoringConflictsUtil.checkClassMemberAccessibilityConflicts(referenceExpression, (JSAttributeListOwner)myElement,
                                                                        JSVisibilityUtil.DEFAULT_OPTIONS, conflicts);
    }

    if (myElement instanceof JSQualifiedNamedElement) {
      // Picks the call or non-call summary to match how this usage will be rewritten, then checks
      // whether the names it needs can be reached from the usage's module.
      JSInlineHandler.checkES6ModuleConflicts(getReferenceExpressionsInfo(referenceExpression),
                                              (JSQualifiedNamedElement)myElement,
                                              ES6PsiUtil.findExternalModule(referenceExpression),
                                              conflicts);
    }
  }

  @Override
  @Nullable
  public PsiElement inlineUsage(@NotNull UsageInfo usage) {
    final PsiElement usageElement = usage.getElement();
    // Import and export specifiers and self references are left untouched, and null tells the
    // caller that nothing was replaced.
    if (isImportExportUsage(usageElement) || JSResolveUtil.isSelfReference(usageElement) || !(usageElement instanceof JSReferenceExpression)) {
      return null;
    }

    JSReferenceExpression referenceExpression = (JSReferenceExpression)usageElement;
    // Found before any replacement, because the reference expression is removed from the tree by
    // the rewrite below.
    PsiElement usageModule = ES6PsiUtil.findExternalModule(referenceExpression);
    PsiElement usageReplacement = null;
    JSCallExpression callExpression = ObjectUtils.tryCast(referenceExpression.getParent(), JSCallExpression.class);
    // A bare reference such as passing the function as a value, or an async function whose caller
    // is not async, keeps function form; in the second case the body's await expressions could not
    // be pasted into a non-async context.
    boolean shouldReplaceWithFunctionExpression =
      callExpression == null ||
      (ES6PsiUtil.isAsyncContext(myFunction) &&
       !ES6PsiUtil.isAsyncContext(PsiTreeUtil.getParentOfType(callExpression, JSFunction.class)));
    if (shouldReplaceWithFunctionExpression) {
      // Arrow functions have no own this, so for an arrow the reference's qualifier stands in for
      // this in the copied text; other functions keep their own this.
      JSExpression thisExpression = myFunction.isArrowFunction() ? referenceExpression.getQualifier() : null;
      // No arguments are mapped here, so parameter references keep their own names in the produced
      // function expression.
      JSFunction replacement = buildReplacementFunction(myFunction, referenceExpression, Collections.emptyMap(), thisExpression);
      if (replacement == null) return null;
      // A function declaration or a class method is turned into an anonymous function expression;
      // an existing expression is copied so the parsed tree is not inserted directly.
      final JSFunctionExpression replacementFunctionExpression =
        replacement instanceof JSFunctionExpression
        ? (JSFunctionExpression)replacement.copy()
        : JSFunctionsRefactoringUtil.createAnonymousFunctionExpression(replacement);

      usageReplacement = JSChangeUtil.replaceExpression(referenceExpression, replacementFunctionExpression);
    }
    else {
      final JSElement[] replacement = calculateReplacementForCall(myFunction, callExpression);
      PsiElement usageParent = callExpression.getParent();
      // A single expression replaces the call in place, for example x = f(2) becoming x = 2 * 2; a
      // call used as a whole statement goes to the statement branch instead.
      if (replacement.length == 1 && replacement[0] instanceof JSExpression && !(usageParent instanceof JSExpressionStatement)) {
        JSExpression expression = (JSExpression)replacement[0]; 
        // When the call is already awaited, leading awaits in the inlined expression are stripped
        // so that await f() does not turn into await await g().
        expression = removeRedundantAwaitExpressions(expression, callExpression);
        usageReplacement = JSChangeUtil.replaceExpression(callExpression, expression);
      }
      else if (usageParent instanceof JSExpressionStatement) {
        if (replacement.length > 0) {
          // The pasted range is widened to the comments just before the first statement and after
          // the last one, so comments in the body travel with it.
          PsiElement first = ObjectUtils.coalesce(PsiTreeUtil.getPrevSiblingOfType(replacement[0], PsiComment.class), replacement[0]);
          PsiElement last = ObjectUtils.coalesce(PsiTreeUtil.getNextSiblingOfType(replacement[replacement.length - 1], PsiComment.class),
                                                 replacement[replacement.length - 1]);
          // The body's statements are inserted after the call statement, and only then is the call
          // statement deleted, because it serves as the insertion anchor.
          usageReplacement = usageParent.getParent().addRangeAfter(first, last, usageParent);
          usageParent.delete();
        }
        else {
          // An empty replacement, for example a function with an empty body, just removes the call
          // statement.
          JSInlineHandler.deleteElementWithReformat(usageParent);
        }
      }
    }

    if (usageModule != null) {
      // Adds the imports the inlined code needs in the using module, chosen by the same call or
      // non-call rule as the conflict check.
      ES6CreateImportUtil.addRequiredImports(getReferenceExpressionsInfo(referenceExpression), usageModule);
    }
    return usageReplacement;
  }

  @Override
  public void removeDefinition(@NotNull PsiElement element) {
    // A method inside a class has the whitespace before it removed too, so deleting it leaves no
    // blank gap among the class members.
    if (element instanceof JSFunction && element.getParent() instanceof JSClass) {
      ASTNode prev = element.getNode().getTreePrev();
      PsiElement whitespace = prev.getPsi();
      if (whitespace instanceof PsiWhiteSpace) whitespace.delete(); // remove unnecessary newline between method and class member list
    }
    JSInlineHandler.deleteElementWithReformat(element);
  }

  @NotNull
  private static JSElement[] calculateReplacementForCall(@NotNull JSFunction referenced, @NotNull JSCallExpression callExpr) {
    Map<JSParameter, JSExpression> parametersToActualMap = new THashMap<>();
    // The call's parent was found from the reference, so its method expression is that reference;
    // its qualifier, for example obj in obj.f(1), stands in for this.
    JSExpression thisExpression = ((JSReferenceExpression)callExpr.getMethodExpression()).getQualifier();
    JSExpression[] expressions = callExpr.getArguments();
    int currentActualIndex = 0;
    // Parameters are paired with arguments by position. For function f(a, b, c) called as f(1, 2),
    // a maps to 1 and b to 2, c stays unmapped, and any extra arguments are ignored.
    for (JSParameter p : referenced.getParameterVariables()) {
      if (expressions.length > currentActualIndex) {
        parametersToActualMap.put(p, expressions[currentActualIndex++]);
      }
    }

    JSFunction replacementFun = buildReplacementFunction(referenced, callExpr, parametersToActualMap, thisExpression);
    if (replacementFun == null) return JSElement.EMPTY_ARRAY;

    PsiElement usageParent = callExpr.getParent();
    JSBlockStatement body = replacementFun.getBlock();
    JSStatement[] statements = body != null ? body.getStatements() : JSStatement.EMPTY;

    // In statement position every statement is returned; buildReplacement has already blanked the
    // function's return statements for this case.
    if (usageParent instanceof JSExpressionStatement && body != null) {
      return statements;
    }

    // An arrow function with an expression body yields that expression directly, for example x =>
    // x + 1 called as g(2) gives 2 + 1.
    JSExpression arrowReturnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(replacementFun);
    if (arrowReturnExpression != null) {
      return new JSElement[]{arrowReturnExpression};
    }

    // In expression position only a body of exactly one return or one expression statement can be
    // reduced to an expression; anything longer gives the empty array.
    if (statements.length == 1) {
      JSStatement statement = statements[0];
      if (statement instanceof JSReturnStatement) {
        return new JSElement[]{((JSReturnStatement)statement).getExpression()};
      }
      else if (statement instanceof JSExpressionStatement) {
        return new JSElement[]{((JSExpressionStatement)statement).getExpression()};
      }
    }
    return JSElement.EMPTY_ARRAY;
  }

  @Nullable
  private static JSFunction buildReplacementFunction(@NotNull JSFunction referenced,
                                                     @NotNull JSExpression context,
                                                     @NotNull Map<JSParameter, JSExpression> parametersToActualMap,
                                                     @Nullable JSExpression thisExpression) {
    // The text is parsed with the original function as context, so that names in it are resolved
    // as they were at the definition.
    String replacementText = buildReplacement(referenced, context, parametersToActualMap, thisExpression);
    // Class members are parsed as members of a class, because method syntax such as foo() {} is
    // not a valid standalone statement.
    if (JSUtils.getMemberContainingClass(referenced) != null) {
      return JSChangeUtil.createClassMemberPsiFromTextWithContext(replacementText, referenced, JSFunction.class);
    }
    ASTNode functionNode = JSChangeUtil.createJSTreeFromTextWithContext(replacementText, referenced);
    // A function expression or arrow parses as an expression statement, so the wrapper is
    // unwrapped to reach the function itself.
    if (functionNode != null && functionNode.getPsi() instanceof JSExpressionStatement) {
      return (JSFunctionExpression)((JSExpressionStatement)functionNode.getPsi()).getExpression(); // return anonymous function expression
    }
    return (JSFunction)functionNode.getPsi();
  }

  /**
   * Returns the source text of referenced with all substitutions applied. Edits are made in a
   * standalone document built from the function's text, and range markers keep each recorded
   * position correct as earlier edits change the text length.
   */
  static String buildReplacement(@NotNull final PsiElement referenced,
                                 final JSExpression callExpr,
                                 @NotNull Map<JSParameter, JSExpression> parametersToActualMap,
                                 @Nullable JSExpression thisExpression) {
    final String thisValue = thisExpression != null ? thisExpression.getText() : null;

    // Negated start offset converts file offsets into document offsets: if the function starts at
    // 120 and a node at 135, the node sits at 15 in the copy.
    int funOffset = -referenced.getTextRange().getStartOffset();
    final Document document = new DocumentImpl(referenced.getText());
    // Maps each reference to one of this function's own parameters to the marker of its text;
    // markersToParametersMap holds the parameter for each marker.
    final Map<JSReferenceExpression, RangeMarker> parameterRefs = new THashMap<>();
    final Map<RangeMarker, JSParameter> markersToParametersMap = new THashMap<>();
    // Fixed text for a marked range: this, class-member references, or return statements to be
    // blanked.
    final Map<RangeMarker, String> simpleReplacements = new HashMap<>();
    // Parameters the body assigns to, mapped to the local variable name that will replace them;
    // the name starts as the parameter's own name and may be changed below to avoid clashes.
    final Map<JSParameter, String> nonfinalParameters = new THashMap<>();
    final InjectionQuoteHandler injectionQuoteHandler = new InjectionQuoteHandler(callExpr);
    final Ref<RangeMarker> firstStatementMarker = Ref.create(null);

    referenced.accept(new JSRecursiveElementVisitor() {
      @Override
      public void visitJSThisExpression(JSThisExpression node) {
        super.visitJSThisExpression(node);
        // Only a this owned by this function is replaced; a this inside a nested function refers
        // to that function's own receiver.
        if (isFunctionToInline(node) && thisValue != null) {
          simpleReplacements.put(createRangeMarkerToReplace(node), thisValue);
        }
      }

      @Override
      public void visitJSStatement(JSStatement node) {
        // Marks the start of the first statement inside the body in the copied text, skipping the
        // body block itself; declarations for reassigned parameters are inserted there.
        if (firstStatementMarker.isNull() && !(node instanceof JSBlockStatement)) {
          int statementOffset = node.getTextRange().getStartOffset() + funOffset;
          firstStatementMarker.set(document.createRangeMarker(statementOffset, statementOffset));
        }
        super.visitJSStatement(node);
      }

      @Override
      public void visitJSDefinitionExpression(JSDefinitionExpression node) {
        super.visitJSDefinitionExpression(node);
        // Assignments made inside nested functions are ignored, since only this function's own
        // statements are checked.
        if (!isFunctionToInline(node)) return;

        final JSExpression expression = node.getExpression();
        if (expression instanceof JSReferenceExpression) {
          JSReferenceExpression refExpr = (JSReferenceExpression)expression;
          JSExpression qualifier = refExpr.getQualifier();

          if (qualifier == null) {
            PsiElement nodeTarget = refExpr.resolve();

            // Parent of a parameter's parent is its function, so this keeps only parameters of the
            // function being inlined, not of nested ones.
            if (nodeTarget instanceof JSParameter && nodeTarget.getParent().getParent() == referenced) {
              nonfinalParameters.put((JSParameter)nodeTarget, ((JSParameter)nodeTarget).getName());
            }
          }
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        JSExpression qualifier = node.getQualifier();

        if (qualifier == null) {
          PsiElement nodeTarget = node.resolve();

          if (nodeTarget instanceof JSParameter) {
            // Parameter references inside nested functions also point to the outer parameter, so
            // all of them are marked for substitution.
            if (nodeTarget.getParent().getParent() == referenced) {
              RangeMarker rangeMarker = createRangeMarkerToReplace(node);
              markersToParametersMap.put(rangeMarker, (JSParameter)nodeTarget);
              parameterRefs.put(node, rangeMarker);
            }
          }
          else if (node.getParent() != nodeTarget && nodeTarget != null) {
            JSClass containingClass = JSUtils.getMemberContainingClass(nodeTarget);
            // Unqualified references to class fields and methods need an explicit receiver once
            // moved out of the class; constructors are excluded.
            if ((nodeTarget instanceof JSFunction || nodeTarget instanceof JSVariable) && containingClass != null &&
                !JSResolveUtil.isConstructorFunction(nodeTarget)) {
              boolean isStatic = JSPsiImplUtils.hasModifier((JSAttributeListOwner)nodeTarget, JSAttributeList.ModifierType.STATIC);

              if (isStatic) {
                // A static member gets the class name as prefix, for example count becoming
                // Counter.count.
                simpleReplacements.put(createRangeMarkerToReplace(node), containingClass.getName() + "." + node.getText());
              }
              else if (thisValue != null) {
                String value = thisValue + "." + node.getText();
                simpleReplacements.put(createRangeMarkerToReplace(node), value);
              }
            }
          }
        }
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        // A return statement cannot stand in the caller's statement list, so in statement position
        // each of this function's returns is removed entirely, its value included.
        if (isFunctionToInline(node) && callExpr.getParent() instanceof JSExpressionStatement) {
          simpleReplacements.put(createRangeMarkerToReplace(node), "");
        }
        super.visitJSReturnStatement(node);
      }

      private boolean isFunctionToInline(JSElement node) {
        return PsiTreeUtil.getParentOfType(node, JSFunction.class) == referenced;
      }

      private RangeMarker createRangeMarkerToReplace(@NotNull PsiElement node) {
        final TextRange range = node.getTextRange().shiftRight(funOffset);
        return document.createRangeMarker(range);
      }
    });

    // Runs while markers still match the original offsets given by funOffset, before any
    // substitution edits the document.
    injectionQuoteHandler.fixQuotes(referenced, funOffset, document);

    // A reassigned parameter becomes a local variable in the caller, so its name must not clash
    // with any name visible at the call; the walk up from the call collects those names.
    if (!nonfinalParameters.isEmpty()) {
      SinkResolveProcessor<CompletionResultSink> processor = new SinkResolveProcessor<>(new CompletionResultSink(null, null));
      JSResolveUtil.treeWalkUp(processor, callExpr, null, callExpr);
      List<String> namesInCallContext = ContainerUtil.mapNotNull(ContainerUtil.notNullize(processor.getResults()),
                                                                 element -> element instanceof JSNamedElement ? ((JSNamedElement)element).getName() : null);
      for (Map.Entry<JSParameter, String> entry : nonfinalParameters.entrySet()) {
        // Each assigned parameter gets a name that does not occur in the collected names, so a
        // parameter x can be renamed if the caller already declares an x.
        String uniqueName = JSNameSuggestionsUtil.ensureUniqueVariableName(entry.getValue(), null, namesInCallContext, true);
        entry.setValue(uniqueName);
      }
    }

    for (Map.Entry<JSReferenceExpression, RangeMarker> pair : parameterRefs.entrySet()) {
      JSReferenceExpression parameterUsage = pair.getKey();
      RangeMarker rangeMarker = pair.getValue();
      JSParameter parameter = markersToParametersMap.get(rangeMarker);
      JSExpression parameterValue = parametersToActualMap.get(parameter);
      // An optional parameter without an argument falls back to its default value.
      if (parameterValue == null && parameter != null && parameter.isOptional()) {
        parameterValue = parameter.getInitializer();
      }

      String parameterValueText = null;

      if (parameterValue != null) {
        parameterValueText = parameterValue.getText();

        // Parentheses keep precedence: parameter x used in x * 2 with argument a + b gives (a + b)
        // * 2.
        if (JSUtils.isNeedParenthesis(parameterUsage, parameterValue)) {
          parameterValueText = "(" + parameterValueText + ")";
        }
      }

      // Order of preference: the local variable name for a reassigned parameter, then the argument
      // text, then the parameter's own name when there is no value at all.
      String introducedString = ObjectUtils.coalesce(nonfinalParameters.get(parameter), parameterValueText, parameter.getName());

      ES6Property property = ObjectUtils.tryCast(parameterUsage.getParent(), ES6Property.class);
      // A shorthand property must be expanded when the text changes: {x} with argument y becomes
      // {x: y}, while an unchanged name keeps {x}.
      introducedString = property != null && property.isShorthanded() &&
                         !StringUtil.equals(property.getName(), introducedString)
                         ? String.format("%s: %s", property.getName(), introducedString)
                         : introducedString;
      document.replaceString(rangeMarker.getStartOffset(), rangeMarker.getEndOffset(), introducedString);
    }

    // Fixed replacements run after the parameter edits; their markers have moved with those edits,
    // so the offsets stay correct.
    for (Map.Entry<RangeMarker, String> entry : simpleReplacements.entrySet()) {
      RangeMarker marker = entry.getKey();
      document.replaceString(marker.getStartOffset(), marker.getEndOffset(), entry.getValue());
    }

    // Declarations for reassigned parameters go where the first statement of the body starts, so
    // they come before any use of the variable.
    int declarationsOffset = nonfinalParameters.isEmpty() ? 0 : firstStatementMarker.get().getStartOffset();
    for (Map.Entry<JSParameter, String> entry : nonfinalParameters.entrySet()) {
      JSParameter parameter = entry.getKey();
      JSExpression parameterValue = parametersToActualMap.get(parameter);
      String initializer = parameterValue != null ? parameterValue.getText() : null;

      // Builds a declaration such as a prefix, the local name, and = argument followed by the code
      // style's semicolon; when there is no argument the declaration has no initializer.
      StringBuilder builder = new StringBuilder(JSChangeUtil.getVariablePrefix(referenced));
      builder.append(" ").append(entry.getValue());

      if (initializer != null) {
        builder.append(" = ").append(parameterValue.getText());
      }
      builder.append(JSCodeStyleSettings.getSemicolon(referenced)).append("\n");
      // Each declaration is inserted at the same offset, so a later one ends up in front of the
      // ones already inserted.
      document.insertString(declarationsOffset, builder.toString());
    }

    return document.getText();
  }

  @Nullable
  public static JSInlineHandler.Settings handleFunction(@NotNull final PsiElement toSearchForUsages,
                                                        @NotNull final JSFunction fun,
                                                        @Nullable Editor editor,
                                                        boolean invokedOnReference,
                                                        final NotNullLazyValue<Collection<PsiReference>> deferredUsages) {
    final Project project = fun.getProject();

    if (JSProjectUtil.isInLibrary(fun.getContainingFile())) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.defined.in.library"), editor, project);
      return null;
    }

    if (fun.isReferencesArguments()) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.referencing.arguments"), editor, project);
      return null;
    }

    if (fun.getParent() instanceof JSClass && ((JSClass)fun.getParent()).isInterface()) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.interface.method"), editor, project);
      return null;
    }

    // A rest parameter has no single argument that could be substituted for it, so it is rejected.
    for (JSParameter p : fun.getParameterVariables()) {
      if (p.isRest()) {
        inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.referencing.rest.parameter"), editor, project);
        return null;
      }
    }

    // A method that overrides or is overridden cannot be inlined, because calls through the
    // hierarchy may reach other implementations.
    if (JSInheritanceUtil.participatesInHierarchy(fun)) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.overrided.or.overridden.method"), editor, project);
      return null;
    }

    // Holds one problem message; when several checks fail, the last message set is the one shown.
    final Ref<String> problem = new Ref<>();

    fun.accept(new JSRecursiveElementVisitor() {
      boolean nonLastStatement;
      boolean nonLastStatementCalculated;

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // A reference to the function that is not its own name means it calls itself, which would
        // make inlining endless.
        if (node.getParent() != fun && node.resolve() == fun) {
          problem.set(JSBundle.message("javascript.refactoring.cannot.inline.recursive.function"));
        }
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        JSFunction returnStatementOwner = PsiTreeUtil.getParentOfType(node, JSFunction.class);
        // Return statements of nested functions are not this function's exits and are only visited
        // further.
        if (returnStatementOwner != fun) {
          super.visitJSReturnStatement(node);
          return;
        }

        JSBlockStatement bodyBlock = fun.getBlock();

        // A return nested in a block is an early exit. That only works if every call is the final
        // statement of its enclosing statement, checked once for all usages and cached.
        if (node.getParent() != bodyBlock) {
          if (!nonLastStatementCalculated) {
            calcNonLastStatement();
            nonLastStatementCalculated = true;
          }
          if (nonLastStatement) {
            problem.set(JSBundle.message("javascript.refactoring.cannot.inline.function.with.multiple.returns"));
          }
        }
        else if (bodyBlock.getStatements().length > 1 && node.getExpression() != null) {
          for (PsiReference ref : deferredUsages.getValue()) {
            PsiElement elt = ref.getElement();
            PsiElement eltParent;

            if ((eltParent = elt.getParent()) instanceof JSCallExpression && eltParent.getParent() instanceof JSExpressionStatement) {
              continue;
            }
            problem.set(JSBundle.message("javascript.refactoring.cannot.inline.complex.expression.evaluation"));
            break;
          }
        }
        super.visitJSReturnStatement(node);
      }

      // Sets nonLastStatement when any call usage is not a statement, or its statement is not
      // directly inside another statement, or that outer statement does not complete with it.
      private void calcNonLastStatement() {
        for (PsiReference ref : deferredUsages.getValue()) {
          PsiElement elt = ref.getElement();
          PsiElement parent = elt.getParent();
          if (!(parent instanceof JSCallExpression)) continue;

          PsiElement grandParent = parent.getParent();
          if (!(grandParent instanceof JSStatement)) {
            nonLastStatement = true;
            break;
          }
          PsiElement grandGrandParent = grandParent.getParent();
          if (!(grandGrandParent instanceof JSStatement)) {
            nonLastStatement = true;
            break;
          }
          boolean b = ControlFlowUtils.statementCompletesWithStatement((JSStatement)grandGrandParent, (JSStatement)grandParent);
          if (!b) {
            nonLastStatement = true;
            break;
          }
        }
      }
    });

    if (problem.isNull()) {
      for (PsiReference ref : deferredUsages.getValue()) {
        PsiElement elt = ref.getElement();
        PsiElement parent = elt.getParent();

        // A usage inside a new expression builds an object, which an inlined body cannot
        // reproduce.
        if (parent instanceof JSNewExpression) {
          problem.set(JSBundle.message("javascript.refactoring.cannot.inline.constructor"));
          break;
        }
      }
    }

    if (!problem.isNull()) {
      inlineFunctionProblem(problem.get(), editor, project);
      return null;
    }
    return new JSInlineHandler.Settings(toSearchForUsages, deferredUsages, invokedOnReference, editor);
  }

  private static boolean isImportExportUsage(@Nullable PsiElement element) {
    return element instanceof ES6ImportExportDeclarationPart;
  }

  private ES6ReferenceExpressionsInfo getReferenceExpressionsInfo(@NotNull JSReferenceExpression reference) {
    // A call inlines only the body and so uses the body summary; any other usage inserts the whole
    // function.
    return reference.getParent() instanceof JSCallExpression
           ? myReferenceExpressionsInfoForCall
           : myNonCallReferenceExpressionsInfo;
  }

  static void inlineFunctionProblem(final String key, @Nullable Editor editor, Project project) {
    CommonRefactoringUtil.showErrorHint(project, editor, key, JSBundle.message("javascript.refactoring.inline.function.title"), null);
  }

  @Nullable
  static JSExpression removeRedundantAwaitExpressions(@Nullable JSExpression toInsert, @Nullable PsiElement insertionPoint) {
    if (insertionPoint == null) {
      return toInsert;
    }
    PsiElement insertionParent = insertionPoint.getParent();
    if (ES6PsiUtil.isAwaitExpression(insertionParent)) {
      while (ES6PsiUtil.isAwaitExpression(toInsert)) {
        toInsert = ((JSPrefixExpression)toInsert).getExpression();
      }
      return toInsert;
    }
    return toInsert;
  }
}
