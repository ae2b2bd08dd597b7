/*
 * Rewrites a function that returns Promise chains into an async function that uses await,
 * try/catch/finally and local variables. isAvailable and findFunction pick the function at the
 * caret. invoke runs doRefactor, which adds the async modifier and replaces each qualifying return
 * statement. replacePromiseChain splits the chain into Segments and builds the new code as text,
 * nesting each segment inside the next one's try blocks. The names it creates are collected in a
 * shared set, so the cleanup pass in optimizeCode and the name generator only act on variables
 * this intention introduced.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.JSJoinVariableDeclarationAndAssignmentInspection;
import com.intellij.lang.javascript.inspections.JSRemoveElementLocalQuickFix;
import com.intellij.lang.javascript.inspections.JSUnusedAssignmentInspection;
import com.intellij.lang.javascript.inspections.JSUnusedLocalSymbolsInspection;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.javascript.validation.fixes.JSJoinDeclarationAndAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.RemoveUnusedAssignmentFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;
import com.ixretro.inspectjs.dataflow.UnnecessaryLocalVariableJSInspection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor intention that is offered on a non-async function whose return statements return
 * then/catch/finally calls. It converts those chains in place and then cleans up the variables it
 * generated.
 */
public class JSPromiseToAsyncIntention extends JavaScriptIntention {
  private static final String THEN = "then";
  private static final String CATCH = "catch";
  private static final String FINALLY = "finally";
  /**
   * Method names recognised as promise handlers, both when checking availability and when walking
   * a chain.
   */
  private static final Set<String> HANDLERS = ContainerUtil.set(THEN, CATCH, FINALLY);
  /**
   * Marker text written after "let x: " in typed dialects, followed by a level key such as "1" or
   * "1_2". After the whole chain is built, each marker is replaced with the type text recorded in
   * typesByLevel for that key.
   */
  private static final String TYPE_MACRO = "TyPeLvL";
  /**
   * Base name for catch clause variables when the handler gives no single-parameter name of its
   * own.
   */
  private static final String DEFAULT_CATCH_VAR_NAME = "e";
  /**
   * Captured once at construction and returned by startInWriteAction.
   */
  private final boolean myHeadlessEnvironment;
  /**
   * Named type put into typesByLevel instead of a JSVoidType when a declared variable must keep a
   * type. The final substitution prints it as "void", whereas a real JSVoidType turns the
   * declaration into an "= undefined" initializer.
   */
  private static final JSType HACKY_VOID = JSNamedTypeFactory.createType(
    "_$_$_VOID", JSTypeSource.EMPTY_TS, JSTypeContext.INSTANCE);

  public JSPromiseToAsyncIntention() {
    setText(getFamilyName());
    myHeadlessEnvironment = ApplicationManager.getApplication().isHeadlessEnvironment();
  }

  /**
   * Order matters: the PSI rewrite runs first, and optimizeCode needs the finished function and
   * the set of introduced names. Reformatting runs last, over the function as a whole, because the
   * new code is parsed from unformatted text.
   */
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiFile file = element.getContainingFile();
    JSFunction function = findFunction(element);
    // isAvailable has already required findFunction to succeed on this element, so a null here
    // means it was called without that check.
    assert function != null;
    // Filled by createVariableName during the rewrite, then read by the optimization conditions so
    // only generated variables are touched.
    Set<String> introducedVars = ContainerUtil.newHashSet();
    ApplicationManager.getApplication().runWriteAction(() -> {
      doRefactor(function, introducedVars);
    });
    optimizeCode(project, file, function, introducedVars);
    ApplicationManager.getApplication().runWriteAction(
      () -> FormatFixer.create(function, FormatFixer.Mode.Reformat).fixFormat());
  }

  /**
   * Runs four inspection-plus-fix passes over the function body, in a fixed order: remove unused
   * assignments, remove unused locals, join declaration with assignment, then inline unnecessary
   * locals. The loop stops at the first pass whose perform returns false.
   */
  private static void optimizeCode(@NotNull Project project,
                                   @NotNull PsiFile file,
                                   @NotNull JSFunction function,
                                   @NotNull Set<String> introducedVars) {

    // Limits the first, second and fourth passes to elements whose text is exactly one of the
    // introduced names.
    Condition<PsiElement> condition = e -> introducedVars.contains(e.getText());
    List<InspectionBasedCodeOptimization> optimizations = ContainerUtil.list(
      new InspectionBasedCodeOptimization(new JSUnusedAssignmentInspection(),
                                          RemoveUnusedAssignmentFix.class, condition),
      new InspectionBasedCodeOptimization(new JSUnusedLocalSymbolsInspection(),
                                          JSRemoveElementLocalQuickFix.class, condition),
      new InspectionBasedCodeOptimization(new JSJoinVariableDeclarationAndAssignmentInspection(true),
                                          JSJoinDeclarationAndAssignmentFix.class, e -> e instanceof JSVarStatement &&
                                                                                        ((JSVarStatement)e).getVariables().length > 0 &&
                                                                                        introducedVars
                                                                                          .contains(((JSVarStatement)e).getVariables()[0]
                                                                                                      .getName())),
      new InspectionBasedCodeOptimization(new UnnecessaryLocalVariableJSInspection() {
        // This anonymous subclass makes the hook return false, because here the inspection runs
        // through the optimization rather than through editor highlighting.
        @Override
        protected boolean buildQuickFixesOnlyForOnTheFlyErrors() {
          return false;
        }
      }, UnnecessaryLocalVariableJSInspection.Fix.class, condition));
    JSBlockStatement block = function.getBlock();
    assert block != null;

    for (InspectionBasedCodeOptimization optimization : optimizations) {
      if (!optimization.perform(project, file, block)) {
        break;
      }
    }
  }

  /**
   * Resolves the caret element to a function in three steps. First it asks
   * JSNamedToFunctionExpressionIntention. Next, for a caret inside a variable declaration, it uses
   * that variable's initializer if it is a function. Last, on the function keyword, a name
   * identifier or an arrow token, it uses the parent when it is a function. Anything else gives
   * null.
   */
  private static JSFunction findFunction(@NotNull PsiElement element) {
    JSFunction function = JSNamedToFunctionExpressionIntention.getFunction(element);
    if (function != null) {
      return function;
    }
    PsiElement parent = element.getParent();
    IElementType type = PsiUtilCore.getElementType(element);
    if (parent instanceof JSVariable) {
      final JSExpression initializer = ((JSVariable)parent).getInitializer();
      return ObjectUtils.tryCast(initializer, JSFunction.class);
    }
    if (type == JSTokenTypes.FUNCTION_KEYWORD || type == JSTokenTypes.IDENTIFIER || JSTokenTypes.ARROWS.contains(type)) {
      return ObjectUtils.tryCast(parent, JSFunction.class);
    }
    return null;
  }

  /**
   * Marks the function async before rewriting, so the generated await expressions sit inside an
   * async function. Each return statement whose expression is a promise handler call is then
   * transformed on its own.
   */
  private static void doRefactor(JSFunction function, Set<String> introducedVars) {
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(function);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, true);
    wrapper.applyTo(function);
    getReturnStatementsWithPromiseHandlers(function).forEach(statement -> {
      transformMethodSequence(statement, introducedVars);
    });
  }

  /**
   * Replaces one "return chain" statement with the statements generated for it. The text is parsed
   * as a single block statement, and the block's statements are then spliced into the parent one
   * by one after the first, so the braces vanish. If the chain cannot be converted (null text),
   * the statement is left unchanged.
   */
  private static void transformMethodSequence(JSReturnStatement statement,
                                              Set<String> introducedVars) {
    boolean hasTypes = DialectDetector.hasFeature(statement, JSLanguageFeature.TYPES);

    // getReturnStatementsWithPromiseHandlers only yields returns whose expression is a call, so
    // this cast holds for the statements passed in from doRefactor.
    JSCallExpression expression = (JSCallExpression)statement.getExpression();
    assert expression != null;

    String replacedPromiseChain = replacePromiseChain(introducedVars, hasTypes, expression, 0, null);
    if (replacedPromiseChain == null) {
      return;
    }

    // A comment on the same line after the return was already copied into the generated text by
    // collectComments, which scans past the parent return statement. It is deleted here so it
    // doesn't appear twice.
    PsiElement element = PsiTreeUtil.skipWhitespacesForward(statement);
    if (element instanceof PsiComment && !hasNewline(false, element.getPrevSibling())) {
      element.delete();
    }

    final JSBlockStatement newStatement =
      (JSBlockStatement)statement.replace(Objects.requireNonNull(JSChangeUtil.createStatementFromTextWithContext(
        "{" + replacedPromiseChain + "}", statement)).getPsi());
    JSStatement[] statements = newStatement.getStatements();

    // The first statement takes the block's place, and each later one is inserted after the
    // previous anchor. This keeps the source order.
    JSStatement anchor = newStatement.replace(statements[0]);
    for (int i = 1; i < statements.length; i++) {
      //noinspection ConstantConditions
      anchor = (JSStatement)anchor.getParent().addAfter(statements[i], anchor);
    }
  }

  /**
   * Builds the replacement code for a promise chain as text, or returns null if any part can't be
   * converted. globalIndex is 0 for a top-level chain and grows by one for each nested chain,
   * which keeps names and type keys apart. nextLevelParam is non-null for nested chains; it names
   * the outer variable that should receive the result instead of a return.
   */
  @Nullable
  private static String replacePromiseChain(Set<String> introducedVars, boolean hasTypes, JSCallExpression expression,
                                            int globalIndex, @Nullable String nextLevelParam) {
    List<Segment> chain = ContainerUtil.newArrayList();
    JSExpression body = expression;
    // The walk starts at the outermost call and follows qualifiers inward. Handlers are therefore
    // seen last-to-first, and catch/finally calls gather into the current part until the then
    // before them closes it.
    Segment part = new Segment();
    while (body instanceof JSCallExpression) {
      JSReferenceExpression methodExpression =
        ObjectUtils.tryCast(((JSCallExpression)body).getMethodExpression(), JSReferenceExpression.class);
      if (methodExpression == null) break;
      String referenceName = methodExpression.getReferenceName();

      if (referenceName == null) break;
      // A then call closes the current segment. For p.then(a).catch(b).then(c), the walk yields
      // [then c] and then [then a, catches b], so each segment owns the catch and finally handlers
      // written after its then.
      if (THEN.equals(referenceName)) {
        JSExpression[] arguments = ((JSCallExpression)body).getArguments();
        if (arguments.length > 0) {
          part.then = arguments[0];
          collectComments(part, part.then, methodExpression.getReferenceNameElement(), (JSCallExpression)body);
        }
        // then(a, b): b handles only rejections of the promise before it, not errors thrown by a,
        // so it is marked with before. The generator then uses a caught flag instead of wrapping a
        // in the same try.
        if (arguments.length > 1) {
          part.catches.add(arguments[1]);
          collectComments(part, arguments[1], methodExpression.getReferenceNameElement(), (JSCallExpression)body);
          part.before = true;
        }
        chain.add(part);
        part = new Segment();
      }
      else if (CATCH.equals(referenceName)) {
        JSExpression[] arguments = ((JSCallExpression)body).getArguments();
        if (arguments.length > 0) {
          JSExpression catchExp = arguments[0];
          part.catches.add(catchExp);
          collectComments(part, catchExp, methodExpression.getReferenceNameElement(), (JSCallExpression)body);
          // Because the walk goes outermost first, a finally that directly follows this catch in
          // the source is already the last unpaired finally. Moving it into finallys makes the two
          // render as one "catch … finally" clause.
          if (!part.otherFinallys.isEmpty()) {
            JSExpression lastExpr = ContainerUtil.getLastItem(part.otherFinallys);
            part.finallys.put(catchExp, lastExpr);
            part.otherFinallys.remove(part.otherFinallys.size() - 1);
          }
        }
      }
      else if (FINALLY.equals(referenceName)) {
        JSExpression[] arguments = ((JSCallExpression)body).getArguments();
        if (arguments.length > 0) {
          collectComments(part, arguments[0], methodExpression.getReferenceNameElement(), (JSCallExpression)body);
          part.otherFinallys.add(arguments[0]);
        }
      }
      else {
        break;
      }
      // Continue with the promise the handler was called on. A call with no qualifier leaves body
      // null and ends the walk.
      body = methodExpression.getQualifier();
    }

    boolean hadEmptyThen = false;
    // A chain that begins with catch or finally (for example p.catch(b)) leaves a segment with no
    // then. It still has to be emitted, and hadEmptyThen later changes how the root promise is
    // awaited.
    if (part.then == null && (!part.catches.isEmpty() || !part.otherFinallys.isEmpty())) {
      chain.add(part);
      hadEmptyThen = true;
    }
    // No root promise, or no handler recognised at all: there is nothing to convert.
    if (body == null || chain.isEmpty()) {
      return null;
    }
    String semicolon = JSCodeStyleSettings.getSemicolon(expression);
    // With no semicolon style, a newline ends each generated statement instead.
    if (StringUtil.isEmpty(semicolon)) {
      semicolon = "\n";
    }

    String lastPart = null;
    int level = 0;
    int chainSize = chain.size();
    Map<String, JSType> typesByLevel = ContainerUtil.newHashMap();
    // Segments are processed innermost first. Each iteration's text (lastPart) is pasted into the
    // next iteration's try body, so every later catch or finally wraps all earlier steps, as a
    // promise chain does.
    List<Segment> reversedChain = ContainerUtil.reverse(chain);
    String prevVar = null;
    for (Segment p : reversedChain) {
      StringBuilder blockBuilder = new StringBuilder();
      // Nested chains get a suffix such as "_1", so their variables and TYPE_MACRO keys can't
      // clash with those of the enclosing chain.
      String postfix = globalIndex == 0 ? "" : "_" + globalIndex;
      // At top level, the input variable of a segment is the output variable of the segment before
      // it, carried over through prevVar. For example, level 0 assigns result1, which then becomes
      // level 1's input.
      String resultvar = prevVar != null ? prevVar : createVariableName(expression, p.then, "result" + level + postfix, introducedVars);
      Segment nextSegment = reversedChain.size() > level + 1 ? reversedChain.get(level + 1) : null;
      String resultvarNext =
        createVariableName(expression, nextSegment != null ? nextSegment.then : null, "result" + (level + 1) + postfix, introducedVars);
      if (nextLevelParam == null) {
        prevVar = resultvarNext;
      }
      String nextVarName = nextLevelParam == null ? resultvarNext : nextLevelParam;
      List<JSExpression> catches = p.catches;
      // addByChain is true for every segment except the last. The last one returns, or assigns
      // nextLevelParam, rather than filling a new variable.
      boolean addByChain = level + 1 != chainSize;
      // The output variable is declared before the try blocks so it stays in scope after them. A
      // next segment marked before declares its own input variable, so this one is skipped in that
      // case. A segment marked before declares its own input here, because the root await moves
      // inside the try.
      if (addByChain && (nextSegment == null || !nextSegment.before) || p.before) {
        blockBuilder.append("let ").append(addByChain ? resultvarNext : resultvar);
        // No type annotation is written when the next then handler is null or undefined.
        if (hasTypes && (nextSegment == null || !isNullOrUndefined(nextSegment.then))) {
          blockBuilder.append(": ").append(TYPE_MACRO).append(addByChain ? (level + 1) : level).append(postfix);
        }
        blockBuilder.append(semicolon);
      }

      // This gives catchCount try headers in total, one closed by each "} catch", plus one for
      // each unpaired finally. For catchCount 0, the first call gets -1 and appends nothing.
      int catchCount = catches.size();
      appendTryHeader(blockBuilder, catchCount - 1);
      appendTryHeader(blockBuilder, p.otherFinallys.size());

      String caughtVarName = null;
      if (catchCount >= 1) {
        // For then(a, b), the caught flag records that b ran, so the later "if (!caught)" skips a.
        if (p.before) {
          caughtVarName = createVariableName(expression, null, "caught", introducedVars);
          blockBuilder.append("let ").append(caughtVarName).append(" = false").append(semicolon);
        }
        appendTryHeader(blockBuilder, 1);
      }

      // Only the innermost segment awaits the root promise. Later levels reuse the whole text
      // built so far.
      if (level == 0) {
        appendComments(blockBuilder, body, p.beforeBody, true);
        if (hadEmptyThen && !p.before) {
          // A bare p.catch(b) at top level becomes "return <root>" inside the try, so the returned
          // value or rejection passes straight through it.
          if (chain.size() == 1 && nextLevelParam == null) {
            blockBuilder.append("return ");
          }
          else {
            blockBuilder.append(nextVarName).append(" = await ");
          }
        }
        else {
          if (!p.before) {
            blockBuilder.append("let ");
          }
          blockBuilder.append(resultvar).append(" = await ");
        }
        Ref<Boolean> isSingleExpression = Ref.create();
        // The root expression may itself contain nested chains, which transformElement rewrites
        // into statements assigning the output variable.
        blockBuilder.append(transformElement(body, globalIndex, nextLevelParam == null ? resultvarNext : nextLevelParam, introducedVars,
                                             semicolon, isSingleExpression));
        // A plain expression needs a statement terminator. Text already made of statements does
        // not.
        if (isSingleExpression.get() == Boolean.TRUE) {
          blockBuilder.append(semicolon);
        }
        appendComments(blockBuilder, body, p.afterBody, false);

        if (p.before) {
          // The root's awaited type, with Promise<T> unwrapped to T, is used as the type of the
          // variable declared for a segment marked before.
          JSType type = fixPromiseType(null, JSResolveUtil.getExpressionJSType(body));
          if (type instanceof JSVoidType) {
            type = HACKY_VOID;
          }
          typesByLevel.put(level + postfix, type);
        }
      }
      else {
        //noinspection ConstantConditions
        blockBuilder.append(lastPart);
      }

      // Only the last segment of a top-level chain returns. Every other handler assigns the next
      // variable.
      boolean shouldReturn = nextLevelParam == null && (level + 1) == chainSize;
      List<JSExpression> reverseCatches = ContainerUtil.reverse(catches);
      if (p.before) {
        // For then(a, b), the rejection handler is the second argument of then, so it is the
        // innermost catch (first after reversing). It gets the try that surrounds only the root
        // await.
        JSExpression catchExpression = reverseCatches.get(0);

        String catchVarName = createVariableName(expression, catchExpression, DEFAULT_CATCH_VAR_NAME, introducedVars);
        blockBuilder.append("} catch (").append(catchVarName).append(") {");

        String catchCall = createCall(catchExpression, catchVarName, semicolon, shouldReturn, nextVarName, null, true, false, globalIndex,
                                      introducedVars, expression.getTypeArguments(), false);

        // A catch body that is a single return or throw never reaches the following if, so the
        // caught flag is dropped and the if is never generated.
        if (allPartsReturn(catchCall, catchExpression)) {
          caughtVarName = null;
        }

        if (caughtVarName != null) {
          blockBuilder.append(caughtVarName).append(" = true").append(semicolon);
        }

        appendComments(blockBuilder, catchExpression, p.beforeBody, true);
        if (catchCall == null) return null;
        blockBuilder.append(catchCall);
        appendComments(blockBuilder, catchExpression, p.afterBody, false);
        blockBuilder.append("}");
      }

      List<@Nullable JSType> types = ContainerUtil.newArrayList();
      if (caughtVarName != null) {
        blockBuilder.append("if (!").append(caughtVarName).append(") {");
      }

      appendComments(blockBuilder, p.then, p.beforeBody, true);
      // p.before is passed as shouldReturnForUndefined, so then(undefined, b) still forwards the
      // awaited value to the next variable rather than producing nothing.
      String thenCall = createCall(p.then, resultvar, semicolon, shouldReturn, nextVarName, types, true, true, globalIndex,
                                   introducedVars, expression.getTypeArguments(), p.before);
      if (thenCall == null) return null;
      blockBuilder.append(thenCall);
      appendComments(blockBuilder, p.then, p.afterBody, false);

      if (caughtVarName != null) {
        blockBuilder.append("}");
      }

      boolean first = true;
      // Catches are closed innermost first. Each "} catch" closes one of the nested try headers
      // opened above. The then-argument catch was already emitted before the then call, so it is
      // skipped here.
      for (JSExpression catchExpression : reverseCatches) {
        if (first) {
          first = false;
          if (p.before) continue;
        }
        String catchVarName = createVariableName(expression, catchExpression, DEFAULT_CATCH_VAR_NAME, introducedVars);
        blockBuilder.append("} catch (").append(catchVarName).append(") {");
        appendComments(blockBuilder, catchExpression, p.beforeBody, true);
        String catchCall = createCall(catchExpression, catchVarName, semicolon, shouldReturn, nextVarName, types, true, false, globalIndex,
                                      introducedVars, expression.getTypeArguments(), false);
        if (catchCall == null) return null;
        blockBuilder.append(catchCall);
        appendComments(blockBuilder, catchExpression, p.afterBody, false);
        blockBuilder.append("}");
        // A finally that was paired with this catch in the chain becomes this catch's finally
        // clause.
        JSExpression finallyExpr = p.finallys.get(catchExpression);
        if (finallyExpr != null) {
          blockBuilder.append(" finally {");
          appendComments(blockBuilder, finallyExpr, p.beforeBody, true);
          String finallyCall =
            createCall(finallyExpr, null, semicolon, shouldReturn, nextVarName, null, false, false, globalIndex, introducedVars,
                       expression.getTypeArguments(), false);
          if (finallyCall == null) return null;
          blockBuilder.append(finallyCall);
          appendComments(blockBuilder, finallyExpr, p.afterBody, false);
          blockBuilder.append("}");
        }
      }

      if (!p.otherFinallys.isEmpty()) {
        // Each unpaired finally closes one of the extra try headers. Reversing the list emits the
        // innermost one first.
        for (JSExpression finallyExpr : ContainerUtil.reverse(p.otherFinallys)) {
          blockBuilder.append("}");
          blockBuilder.append(" finally {");
          appendComments(blockBuilder, finallyExpr, p.beforeBody, true);
          String finallyCall =
            createCall(finallyExpr, null, semicolon, shouldReturn, nextVarName, null, false, false, globalIndex, introducedVars,
                       expression.getTypeArguments(), false);
          if (finallyCall == null) return null;
          blockBuilder.append(finallyCall);
          appendComments(blockBuilder, finallyExpr, p.afterBody, false);
          blockBuilder.append("}");
        }
      }
      lastPart = blockBuilder.toString();
      level++;
      // The output variable's type is the common type of what the handlers produce. level was
      // incremented first, so the key matches the "TYPE_MACRO level+1" written in this segment's
      // declaration.
      JSType type = JSTypeUtils.getCommonType(ContainerUtil.map(types, t -> (JSTypeUtils.TypeProvider)() -> t), expression, true);
      // A void result that a before-segment needs as the type of its declared variable becomes
      // HACKY_VOID, so that the later substitution prints "void" instead of an "= undefined"
      // initializer.
      if (nextSegment != null && nextSegment.before && type instanceof JSVoidType) {
        type = HACKY_VOID;
      }
      typesByLevel.put(level + postfix, type);
    }

    if (lastPart == null) {
      return null;
    }
    // Each recorded level type replaces its marker. A void type drops the annotation and
    // initializes with undefined; any other type is written as code text.
    if (hasTypes) {
      for (String key : typesByLevel.keySet()) {
        JSType type = simplifyType(typesByLevel.get(key));
        if (type instanceof JSVoidType) {
          lastPart =
            lastPart.replace(": " + TYPE_MACRO + key, " = undefined /*FIXME: there was a mistake in the initial Promise chain*/");
        }
        else {
          lastPart = lastPart.replace(TYPE_MACRO + key, type == HACKY_VOID ? "void" : type.getTypeText(JSType.TypeTextFormat.CODE));
        }
      }
    }
    return lastPart;
  }

  /**
   * Parses the generated catch body in the catch's context. It reports true only for a single
   * return or throw statement, which means control never falls through to the then call.
   */
  private static boolean allPartsReturn(String callText, JSExpression catchExpression) {
    ASTNode node = JSChangeUtil.createStatementFromTextWithContext("{" + callText + "}", catchExpression);
    if (node == null) return false;
    PsiElement psi = node.getPsi();
    if (!(psi instanceof JSBlockStatement)) return false;
    JSStatement[] statements = ((JSBlockStatement)psi).getStatements();
    if (statements.length != 1) return false;
    return statements[0] instanceof JSReturnStatement || statements[0] instanceof JSThrowStatement;
  }

  /**
   * Opens size nested try blocks. A zero or negative size appends nothing.
   */
  private static void appendTryHeader(StringBuilder blockBuilder, @SuppressWarnings("SameParameterValue") int size) {
    for (int i = 0; i < size; i++) {
      blockBuilder.append("try {").append("\n");
    }
  }

  /**
   * Writes the stored comments for one handler, each on its own line. Before-comments were
   * gathered walking backward, so they are reversed to restore source order and preceded by a
   * newline.
   */
  private static void appendComments(StringBuilder blockBuilder,
                                     JSExpression expression,
                                     MultiMap<JSExpression, LeafPsiElement> comments,
                                     boolean before) {
    if (comments.containsKey(expression)) {
      Collection<LeafPsiElement> elements = comments.get(expression);
      if (before) {
        elements = ContainerUtil.reverse(ContainerUtil.newArrayList(elements));
      }
      if (before && !elements.isEmpty()) blockBuilder.append("\n");
      for (LeafPsiElement element : elements) {
        blockBuilder.append(element.getText()).append("\n");
      }
    }
  }

  /**
   * Collects comments near a handler call for later use. Leading comments are those just before
   * the handler name and, past the dot, after the previous expression. Trailing comments are those
   * after the call and, when the call is the returned expression, after the return statement.
   */
  private static void collectComments(Segment part, JSExpression argument, PsiElement name, JSCallExpression call) {
    if (argument == null) return;
    PsiElement prev = iterateComments(part.beforeBody, argument, PsiTreeUtil.skipWhitespacesBackward(name), false);
    if (PsiUtilCore.getElementType(prev) == JSTokenTypes.DOT) {
      prev = PsiTreeUtil.skipWhitespacesBackward(prev);
      iterateComments(part.beforeBody, argument, prev, false);
    }

    iterateComments(part.afterBody, argument, PsiTreeUtil.skipWhitespacesForward(call), true);
    PsiElement parent = call.getParent();
    if (parent instanceof JSReturnStatement) {
      iterateComments(part.afterBody, argument, PsiTreeUtil.skipWhitespacesForward(parent), true);
    }
  }

  /**
   * Scans from prev across consecutive comments and returns the first element that isn't one, or
   * the comment where it stopped. Backward, it keeps comments that start their own line and stops
   * at one followed by a line break. Forward, it keeps only comments on the same line and stops
   * before one that starts a new line.
   */
  private static PsiElement iterateComments(MultiMap<JSExpression, LeafPsiElement> part,
                                            JSExpression argument, PsiElement prev, boolean forward) {
    while (prev instanceof PsiComment) {
      boolean hasNewline = hasNewline(forward, forward ? prev.getPrevSibling() : prev.getNextSibling());
      if (!forward && hasNewline(false, prev.getPrevSibling())) {
        part.putValue(argument, (LeafPsiElement)prev);
      }
      if (hasNewline) {
        return prev;
      }
      if (forward) {
        part.putValue(argument, (LeafPsiElement)prev);
      }
      prev = forward ? PsiTreeUtil.skipWhitespacesForward(prev) : PsiTreeUtil.skipWhitespacesBackward(prev);
    }
    return prev;
  }

  /**
   * Reports whether a run of whitespace siblings starting at sibling contains a CR or LF. It walks
   * to previous siblings when forward is true and to next siblings otherwise.
   */
  private static boolean hasNewline(boolean forward, PsiElement sibling) {
    while (sibling instanceof PsiWhiteSpace) {
      String text = sibling.getText();
      if (StringUtil.containsAnyChar(text, "\r\n")) {
        return true;
      }
      sibling = forward ? sibling.getPrevSibling() : sibling.getNextSibling();
    }
    return false;
  }

  /**
   * Uses a handler's single parameter name when it has one. For example, then(user => …) yields
   * "user" instead of "result1". The name is then made unique and recorded in introducedVars, so
   * later names and the cleanup passes know about it.
   */
  @NotNull
  private static String createVariableName(JSCallExpression expression,
                                           JSExpression extractedExpression,
                                           String defaultVarName,
                                           Set<String> introducedVars) {
    JSFunction function = ObjectUtils.tryCast(extractedExpression, JSFunction.class);
    if (function == null) {
      function = JSPsiImplUtils.getPossibleFunction(extractedExpression instanceof JSReferenceExpression ?
                                                    ((JSReferenceExpression)extractedExpression).resolve() : extractedExpression);
    }
    if (function != null) {
      JSParameterListElement[] parameters = function.getParameters();
      if (parameters.length == 1 && parameters[0] instanceof JSParameter) {
        String name = parameters[0].getName();
        if (name != null) {
          defaultVarName = name;
        }
      }
    }
    defaultVarName = JSNameSuggestionsUtil.ensureUniqueVariableName(defaultVarName, expression, introducedVars, false, extractedExpression);
    introducedVars.add(defaultVarName);
    return defaultVarName;
  }

  /**
   * Any type is normalised to a plain JSAnyType; composite types are optimised before they are
   * written as text.
   */
  private static JSType simplifyType(JSType type) {
    if (type instanceof JSAnyType) return type;
    if (JSTypeUtils.isAnyType(type)) {
      return JSAnyType.get(type.getSource());
    }
    return JSCompositeTypeImpl.optimizeTypeIfComposite(type);
  }

  /**
   * Returns the body text of a handler function with its parameter renamed to argName, or null if
   * the handler has more than one parameter or an unnamed one. The text is wrapped in a temporary
   * "function f(param) {…}" parsed in the handler's context, so the references that resolve to the
   * parameter can be found and replaced.
   */
  private static String copyReplacingParam(JSFunctionExpression arg, PsiElement element, String argName,
                                           int globalIndex,
                                           String nextVarName,
                                           Set<String> introducedVars,
                                           String semicolon,
                                           Ref<Boolean> isSingleExpression) {
    if (argName == null) {
      return transformElement(element, globalIndex, nextVarName, introducedVars, semicolon, isSingleExpression);
    }
    JSParameterListElement[] parameters = arg.getParameters();
    // A handler with no parameters ignores the value, so no renaming is needed.
    if (parameters.length == 0) {
      return transformElement(element, globalIndex, nextVarName, introducedVars, semicolon, isSingleExpression);
    }
    if (parameters.length != 1) return null;
    String paramName = parameters[0].getName();
    if (paramName == null) return null;
    JSFunctionExpression tempFunction = (JSFunctionExpression)Objects.requireNonNull(
      JSChangeUtil.createExpressionWithContext(
                                          "function f(" + paramName + ") {" +
                                          transformElement(element, globalIndex, nextVarName, introducedVars, semicolon,
                                                           isSingleExpression) +
                                          "}",
                                          arg)).getPsi();
    JSBlockStatement body = tempFunction.getBlock();
    if (body != null) {
      JSStatement[] statements = body.getStatements();
      // This overrides the flag set by transformElement: only one expression statement counts as a
      // single expression that needs an assignment prefix and a terminator.
      isSingleExpression.set(statements.length == 1 && statements[0] instanceof JSExpressionStatement);
    }

    JSParameterListElement param = tempFunction.getParameters()[0];
    // Only unqualified references that resolve to the temporary parameter are replaced. For
    // example, in x => x.id with argName result0, "x.id" becomes "result0.id", while a property
    // that happens to be named x is left alone.
    SyntaxTraverser.psiTraverser(tempFunction).filter(JSReferenceExpression.class)
      .filter(e -> e.getQualifier() == null && paramName.equals(e.getReferenceName()) && e.resolve() == param)
      .forEach(r -> r.replace(Objects.requireNonNull(JSChangeUtil.createExpressionWithContext(argName, arg)).getPsi()));

    String text = tempFunction.getText();
    // Everything between the outermost braces of the temporary function is kept, so its header and
    // parameter list are dropped.
    final int first = text.indexOf('{');
    final int last = text.lastIndexOf('}');
    return text.substring(first + 1, last);
  }

  /**
   * Turns one piece of handler or root code into text, rewriting nested promise chains. A call
   * that is itself a chain is rebuilt with globalIndex + 1. Any other source element has its
   * returned or awaited chain calls (outside nested functions) converted, and the results are
   * spliced into its text.
   */
  private static String transformElement(PsiElement element,
                                         int globalIndex,
                                         String nextVarName,
                                         Set<String> introducedVars,
                                         String semicolon,
                                         Ref<Boolean> isSingleExpression) {
    boolean hasTypes = DialectDetector.hasFeature(element, JSLanguageFeature.TYPES);
    if (element instanceof JSCallExpression) {
      String chain = replacePromiseChain(introducedVars, hasTypes, (JSCallExpression)element, globalIndex + 1, nextVarName);
      if (chain != null) {
        isSingleExpression.set(true);
        return chain;
      }
    }
    else if (element instanceof JSSourceElement) {
      // Text offsets change after each splice, so chains are first collected by statement and then
      // replaced by searching for their text.
      Map<PsiElement, String> chains = ContainerUtil.newHashMap();
      SyntaxTraverser.psiTraverser(element).forceIgnore(p -> p instanceof JSFunction).filter(
        s -> s instanceof JSReturnStatement ||
             s instanceof JSPrefixExpression && ((JSPrefixExpression)s).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD)
        .forEach(s -> {
          JSExpression expression = s instanceof JSReturnStatement ?
                                    ((JSReturnStatement)s).getExpression() : ((JSPrefixExpression)s).getExpression();
          if (expression instanceof JSCallExpression) {
            chains.put(s, replacePromiseChain(introducedVars, hasTypes, (JSCallExpression)expression,
                                              globalIndex + 1, nextVarName));
          }
        });
      String text = element.getText();
      for (Map.Entry<PsiElement, String> entry : chains.entrySet()) {
        String value = entry.getValue();
        if (value == null) continue;
        String returnText = entry.getKey().getText();
        boolean replaced = false;
        // createCall may already have turned "return chain" into "next = chain;", so that
        // assignment form is searched for first and replaced whole by the chain code, which
        // assigns next itself.
        if (nextVarName != null) {
          String possibleAssignment = nextVarName + " = " + returnText + semicolon;
          int i = text.indexOf(possibleAssignment);
          if (i >= 0) {
            text = StringUtil.replaceSubstring(text, new TextRange(i, i + possibleAssignment.length()), value);
            replaced = true;
          }
        }
        if (!replaced) {
          int i = text.indexOf(returnText);
          if (i >= 0) {
            text = StringUtil.replaceSubstring(text, new TextRange(i, i + returnText.length()), value);
          }
        }
      }
      return text;
    }
    // Non-chain code is used as is and counts as a single expression.
    isSingleExpression.set(true);
    return element.getText();
  }

  /**
   * Returns statement text that runs one handler. The result is returned when shouldReturn is
   * true, and otherwise assigned to nextLevelVar, with await added when the handler is async or
   * returns a promise or any. The return type of each handler is added to types with Promise
   * unwrapped. The method returns null when the handler can't be resolved or converted, and "" for
   * a missing then handler or a null/undefined handler.
   */
  private static String createCall(JSExpression arg,
                                   String argName,
                                   String semicolon,
                                   boolean shouldReturn,
                                   String nextLevelVar,
                                   @Nullable List<JSType> types,
                                   boolean allowUndefined,
                                   boolean allowEmpty,
                                   int globalIndex,
                                   @NotNull Set<String> introducedVars,
                                   @NotNull JSTypeDeclaration[] typeArguments,
                                   boolean shouldReturnForUndefined) {
    if (allowEmpty && arg == null) {
      return "";
    }
    if (allowUndefined && isNullOrUndefined(arg)) {
      if (shouldReturnForUndefined) {
        // then(undefined, b) must still pass the awaited value on unchanged: for example "result1
        // = result0;".
        return shouldReturn ? "return " + argName + semicolon : nextLevelVar + " = " + argName + semicolon;
      }
      return "";
    }

    String returnStatementStart = shouldReturn ? "return " : nextLevelVar + " = ";

    if (arg instanceof JSFunctionExpression) {
      JSType returnType = ((JSFunctionExpression)arg).getReturnType();
      boolean shouldAwait = isAsync((JSFunction)arg) || isPromiseOrAny(returnType);
      if (shouldAwait) {
        returnStatementStart += "await ";
      }
      // A shorthand arrow such as x => x + 1, with argName result0, not last and a non-promise
      // type, gives "result1 = result0 + 1;". A body that rewrites into several statements is
      // returned without the prefix.
      if (((JSFunctionExpression)arg).isShorthandArrowFunction()) {
        PsiElement exp = JSPsiImplUtils.tryGetArrowFunctionReturnExpression((JSFunction)arg);
        if (exp == null) return null;
        Ref<Boolean> isSingleExpression = Ref.create();
        String copy =
          copyReplacingParam(((JSFunctionExpression)arg), exp, argName, globalIndex, shouldReturn ? null : nextLevelVar,
                             introducedVars, semicolon, isSingleExpression);
        if (copy == null) {
          return null;
        }
        if (types != null) types.add(shouldAwait ? fixPromiseType(arg, returnType) : returnType);
        if (isSingleExpression.get() == Boolean.TRUE) {
          return returnStatementStart + copy + semicolon;
        }
        return copy;
      }

      StringBuilder allStatements = new StringBuilder();

      JSBlockStatement element = ((JSFunctionExpression)arg).getBlock();
      if (element == null) return null;
      PsiElement copy = element;
      // For a handler that doesn't return from the outer function, each of its own returns (but
      // not those of nested functions) becomes "next = value;" in a copy. The copy lets execution
      // continue on to the code that follows.
      if (!shouldReturn) {
        copy = element.copy();
        String start = returnStatementStart;

        SyntaxTraverser.psiTraverser(copy).forceIgnore(p -> p instanceof JSFunction)
          .filter(JSReturnStatement.class).filter(s -> s.getExpression() != null)
          .forEach(s -> s.replace(Objects.requireNonNull(JSChangeUtil.createStatementFromTextWithContext(
            start + Objects.requireNonNull(s.getExpression()).getText() + semicolon,
            element)).getPsi()));
      }
      Ref<Boolean> isSingleExpression = Ref.create();
      String textOfElement =
        copyReplacingParam(((JSFunctionExpression)arg), copy, argName, globalIndex, shouldReturn ? null : nextLevelVar, introducedVars,
                           semicolon, isSingleExpression);
      // A single expression statement must end with the semicolon style so that the following
      // generated code is not merged into it.
      if (textOfElement != null && isSingleExpression.get() == Boolean.TRUE &&
          !StringUtil.isEmpty(semicolon) && !StringUtil.endsWith(textOfElement, semicolon)) {
        textOfElement += semicolon;
      }
      if (!StringUtil.isEmptyOrSpaces(textOfElement)) {
        // The outer braces from copyReplacingParam are dropped so the statements can be inlined.
        allStatements.append(StringUtil.trimEnd(StringUtil.trimStart(textOfElement, "{"), "}"));
      }
      if (types != null) types.add(shouldAwait ? fixPromiseType(arg, returnType) : returnType);
      return allStatements.toString();
    }
    else {
      // A handler given by reference or any other expression is called directly. Its return type
      // comes from the function it resolves to; if none is found, the conversion fails.
      JSFunction possibleFunction = JSPsiImplUtils.getPossibleFunction(
        arg instanceof JSReferenceExpression ?
        ((JSReferenceExpression)arg).resolve() :
        arg);
      if (possibleFunction == null) return null;
      JSType type = possibleFunction.getReturnType();
      boolean shouldAwait = isAsync(possibleFunction) || isPromiseOrAny(type);
      if (shouldAwait) {
        returnStatementStart += "await ";
      }
      // Non-reference expressions are put in parentheses so the call applies to the whole
      // expression.
      String callText = arg instanceof JSReferenceExpression ? arg.getText() : "(" + arg.getText() + ")";
      String callPart = getGenericText(typeArguments, possibleFunction) + "(" + (argName == null ? "" : argName) + ")";
      if (types != null) {
        types.add(shouldAwait ? fixPromiseType(possibleFunction, type) : type);
      }
      // A handler with no known return type is called only for its side effects, without assigning
      // or returning the result.
      return (type == null ? "" : returnStatementStart) + callText + callPart + semicolon;
    }
  }

  /**
   * True only for an unqualified "undefined" reference or a null literal, the forms that mean "no
   * handler" in then.
   */
  private static boolean isNullOrUndefined(JSExpression arg) {
    if (arg instanceof JSReferenceExpression) {
      return ((JSReferenceExpression)arg).getQualifier() == null && "undefined".equals(((JSReferenceExpression)arg).getReferenceName());
    }
    if (arg instanceof JSLiteralExpression) {
      return ((JSLiteralExpression)arg).getExpressionKind(false) == JSLiteralExpressionKind.NULL;
    }
    return false;
  }

  /**
   * The chain call's explicit type arguments are copied onto the handler call only when the
   * handler is a TypeScript function with the same nonzero number of type parameters.
   */
  private static String getGenericText(JSTypeDeclaration[] arguments, JSFunction function) {
    if (function instanceof TypeScriptFunction) {
      TypeScriptTypeParameter[] parameters = ((TypeScriptFunction)function).getTypeParameters();
      if (parameters.length == arguments.length && parameters.length > 0) {
        return "<" + StringUtil.join(arguments, a -> a.getText(), ", ") + ">";
      }
    }
    return "";
  }

  @NotNull
  private static JSType fixPromiseType(PsiElement possibleFunction, JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSGenericTypeImpl && isExactlyPromise(((JSGenericTypeImpl)type).getType())) {
      List<JSType> arguments = ((JSGenericTypeImpl)type).getArguments();
      if (arguments.size() == 1) {
        return arguments.get(0);
      }
    }
    return possibleFunction == null ? JSAnyType.get(type == null ? JSTypeSource.EMPTY_TS : type.getSource())
                                    : JSAnyType.get(possibleFunction, true);
  }

  /**
   * Offered only for a non-async function whose declared or inferred return type fits the dialect.
   * TypeScript needs a Promise. JavaScript also accepts any or code-based types. The function must
   * also contain at least one convertible return statement.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    JSFunction function = findFunction(element);
    if (function == null || isAsync(function)) {
      return false;
    }
    JSType returnType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(function.getReturnType());
    if (DialectDetector.isTypeScript(element) &&
        !isPromise(returnType) ||
        DialectDetector.isJavaScript(element) &&
        !isPromiseOrAny(returnType)) {
      return false;
    }
    return !getReturnStatementsWithPromiseHandlers(function).isEmpty();
  }

  private static boolean isAsync(JSFunction function) {
    return JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC);
  }

  /**
   * forceIgnore on nested functions keeps returns of inner callbacks out, so only the function's
   * own return statements are converted.
   */
  @NotNull
  private static JBIterable<JSReturnStatement> getReturnStatementsWithPromiseHandlers(JSFunction function) {
    return SyntaxTraverser.psiTraverser(function).forceIgnore(p -> p instanceof JSFunction).filter(JSReturnStatement.class)
      .filter(s -> containsPromiseHandler(s.getExpression()));
  }

  /**
   * Only the outermost call is checked: its method name must be then, catch or finally, and its
   * first argument must be a function, a reference, or a null literal.
   */
  private static boolean containsPromiseHandler(JSExpression expression) {
    if (!(expression instanceof JSCallExpression)) return false;
    JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression && HANDLERS.contains(((JSReferenceExpression)methodExpression).getReferenceName())) {
      JSExpression[] arguments = ((JSCallExpression)expression).getArguments();
      return arguments.length > 0 && (arguments[0] instanceof JSFunction ||
                                      arguments[0] instanceof JSReferenceExpression ||
                                      arguments[0] instanceof JSLiteralExpression && ((JSLiteralExpression)arguments[0]).getExpressionKind(
                                        false) == JSLiteralExpressionKind.NULL);
    }
    return false;
  }

  private static boolean isPromise(@Nullable JSType type) {
    if (type == null) return false;
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (isExactlyPromise(type)) return true;
    return type instanceof JSGenericTypeImpl && isExactlyPromise(((JSGenericTypeImpl)type).getType());
  }

  private static boolean isPromiseOrAny(@Nullable JSType type) {
    if (type == null) return false;
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (isExactlyPromise(type)) return true;
    if (JSTypeUtils.isAnyType(type)) return true;
    if (type instanceof JSCodeBasedType) return true;
    return type instanceof JSGenericTypeImpl && isExactlyPromise(((JSGenericTypeImpl)type).getType());
  }

  /**
   * Matches by qualified name "Promise" only, so a subtype or a differently named promise type
   * does not count.
   */
  private static boolean isExactlyPromise(@NotNull JSType type) {
    return type instanceof JSTypeImpl && "Promise".equals(((JSTypeImpl)type).getQualifiedName().getQualifiedName());
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.intention.promise.to.async.name");
  }

  /**
   * In a headless environment the whole invoke runs inside a write action. Otherwise invoke opens
   * its own write actions around the rewrite and the reformat.
   */
  @Override
  public boolean startInWriteAction() {
    return myHeadlessEnvironment;
  }

  /**
   * One then step of a chain together with the catch and finally handlers written after it in the
   * source.
   */
  private static class Segment {
    JSExpression then;
    /**
     * Catch handlers, outermost first as the walk found them. Rendering reverses them so the
     * innermost try is closed first.
     */
    List<JSExpression> catches = ContainerUtil.newArrayList();
    /**
     * Catch handler mapped to the finally that directly follows it in the chain. The pair renders
     * as one try/catch/finally.
     */
    Map<@NotNull JSExpression, @NotNull JSExpression> finallys = ContainerUtil.newHashMap();
    /**
     * Finally handlers without a paired catch. Each one gets its own try/finally around the
     * segment.
     */
    List<JSExpression> otherFinallys = ContainerUtil.newArrayList();
    /**
     * Comments keyed by the handler expression they surround. appendComments writes them back
     * before and after that handler's generated code.
     */
    MultiMap<JSExpression, LeafPsiElement> beforeBody = MultiMap.create();
    MultiMap<JSExpression, LeafPsiElement> afterBody = MultiMap.create();
    /**
     * Set when the catch came as then's second argument, so it covers only the preceding promise
     * and not the then handler.
     */
    boolean before = false;
  }
}
