/*
 * Builds keyword completion items for JavaScript-family code at the caret position. addCompletions
 * takes the top-level variants of an expression code fragment, or else the result of
 * getDefaultKeywordVariants, and wraps each one as a bold lookup element.
 * getDefaultKeywordVariants fills a shared list of (keyword, priority, add-space) triples. A
 * dialect contributor writes to that list first through a consumer, and then checks on the caret's
 * parent and grandparent append more keywords, often ending with an early return.
 * createKeywordItems folds duplicate keywords into one item each and chooses an insert handler for
 * every item.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.AddSpaceInsertHandler;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementInteractivity;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Offered in expression positions and in embedded expressions, always without an automatic
   * trailing space.
   */
  public static final String[] TYPE_LITERAL_VALUES = {"true", "false", "null"};
  /**
   * Seeds the no-space group in appendDefaultKeywords, so these keywords are inserted without a
   * trailing space.
   */
  private static final String[] KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE = {
    "true", "false", "null", "debugger"
  };

  /**
   * Seeds the space group in appendDefaultKeywords, so these keywords are inserted followed by a
   * space.
   */
  private static final String[] DEFAULT_KEYWORDS_WITH_WHITESPACE = {
    "const", "delete", "new", "throw", "typeof", "var", "void"
  };

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // Uses the original file of the completion position's file, so the fragment check below sees
    // the real file type.
    final PsiFile file = parameters.getPosition().getContainingFile().getOriginalFile();

    List<?> keywordsObjects;
    // Expression code fragments supply their own variants of arbitrary object type, which is why
    // the list is List<?> and each entry is converted by toBoldLookupElement.
    if (file instanceof JSExpressionCodeFragment) {
      keywordsObjects = ((JSExpressionCodeFragment)file).getTopLevelVariants(parameters.getPosition());
    }
    else {
      LookupElement[] keywordsVariants = getDefaultKeywordVariants(parameters.getPosition());
      keywordsObjects = Arrays.asList(keywordsVariants);
    }
    final List<LookupElement> lookupElements = new ArrayList<>(keywordsObjects.size());
    for (Object keywordsObject : keywordsObjects) {
      lookupElements.add(JSLookupUtilImpl.toBoldLookupElement(keywordsObject));
    }
    result.addAllElements(lookupElements);
  }
  
  @NotNull
  public static LookupElement[] getDefaultKeywordVariants(@NotNull final PsiElement context) {
    // Each triple holds a keyword, its priority and whether insertion adds a space; duplicates are
    // allowed here and are resolved later in createKeywordItems.
    final List<Trinity<String, JSLookupPriority, Boolean>> keywords = new ArrayList<>();

    JSCompletionKeywordsContributor contributor = JSHandlersFactory.forElement(context).newCompletionKeywordsContributor(); 
    // The consumer appends into the same list, so the contributor's keywords go through the same
    // duplicate handling as the ones added below.
    KeywordCompletionConsumer consumer = createKeywordConsumer(keywords);
    // A false result from process means the contributor's keywords are the whole answer and none
    // of the context analysis below runs.
    if (!contributor.process(consumer, context)) {
      // Contributor has complete control
      return createKeywordItems(keywords, contributor);
    }

    final PsiElement parent = context.getParent();


    // Keywords make no sense where the caret types a name, a label, string text, a comment or an
    // attribute, so nothing is offered there.
    if (isNoKeywordsContext(context, parent)) {
      return LookupElement.EMPTY_ARRAY;
    }

    // The caret is the first real child of a case clause, where only a case or default label can
    // start.
    if (isCaseClauseContext(context, parent)) {
      appendCaseKeywords(keywords);
      return createKeywordItems(keywords, contributor);
    }
    
    final CommonCodeStyleSettings commonSettings = JSCodeStyleSettings.getCommonSettings(context);
    final PsiElement grandParent = parent.getParent();
    
    if (parent instanceof JSReferenceExpression) {
      // A qualified reference or text with '.' or ':' means a member or qualified name is being
      // typed, so no keyword fits.
      if (((JSReferenceExpression)parent).getQualifier_2() != null || parent.textContains('.')
          || parent.textContains(':')) {
        return LookupElement.EMPTY_ARRAY;
      }

      // After `new` only `function` is offered, and its spacing follows the JS setting for a space
      // before the function parenthesis.
      if (grandParent instanceof JSNewExpression) {
        final boolean spaceBeforeFunction = JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH;
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, spaceBeforeFunction, "function");

        return createKeywordItems(keywords, contributor);
      }
      else if (grandParent instanceof JSStatement && isStatementContext(parent, grandParent)) {

        // The reference stands as a statement directly under a do-while, so only the trailing
        // `while` is offered.
        if (grandParent instanceof JSDoWhileStatement) {
          boolean spaceBeforeWhile = commonSettings.SPACE_BEFORE_WHILE_PARENTHESES;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, spaceBeforeWhile, "while");

          return createKeywordItems(keywords, contributor);
        }

        // The previous statement chooses the follow-up keywords: `else` after an if, `catch` and
        // `finally` after a try. No return follows, so the general keywords further down are still
        // added.
        final PsiElement prevStatement = PsiTreeUtil.getPrevSiblingOfType(grandParent, JSStatement.class);
        if (prevStatement instanceof JSIfStatement) {
          boolean spaceBeforeElse = commonSettings.SPACE_BEFORE_ELSE_LBRACE;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, spaceBeforeElse, "else");
        } else if (prevStatement instanceof JSTryStatement) {
          boolean spaceBetweenTryCatchFinally = commonSettings.SPACE_BEFORE_CATCH_PARENTHESES;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, spaceBetweenTryCatchFinally, "catch");
          spaceBetweenTryCatchFinally = commonSettings.SPACE_BEFORE_FINALLY_LBRACE;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, spaceBetweenTryCatchFinally, "finally");
        }

        if (grandParent instanceof JSExpressionStatement) {
          PsiElement prevSibling = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(grandParent);
          // A statement right after the `else` token gets `if`, so `else if` can be completed.
          if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.ELSE_KEYWORD) {
            boolean spaceBeforeIf = commonSettings.SPACE_BEFORE_IF_PARENTHESES;
            appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, spaceBeforeIf, "if");
          }

          final PsiElement psiElement = grandParent.getParent();
          if (psiElement instanceof JSCaseClause) {
            appendCaseKeywords(keywords);
          }

          // Inside a for header, a preceding var statement (e.g. `for (var x |`) leads to only
          // `of` and `in`. An error element between them is stepped over first.
          if (psiElement instanceof JSForStatement) {
            if (prevSibling instanceof PsiErrorElement) prevSibling = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(prevSibling);
            if (prevSibling instanceof JSVarStatement) {
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "of", "in");

              return createKeywordItems(keywords, contributor);
            }
          } else {
            // Otherwise, if the previous statement is unfinished, `in` and `instanceof` are
            // offered as operators that continue that expression.
            boolean isContextForOperation = isContextForOperation(prevSibling);

            if (isContextForOperation) {
              appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "in");
              appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "instanceof");
            }
          }
        }
      } else if (isES6ShortHandedProperty(parent, grandParent)) {
        // The caret is the name of a shorthand property such as `{a}`, which must stay an
        // identifier.
        return LookupElement.EMPTY_ARRAY;
      } else {
        // Any other reference position is an operand: expression keywords plus the contributor's
        // additions are returned, without statement keywords.
        appendExpressionKeywords(keywords, commonSettings, grandParent);
        
        contributor.appendExpressionContextKeywords(consumer, context, grandParent);

        return createKeywordItems(keywords, contributor);
      }
    }
    
    // An embedded expression gets only the literal values plus `int` and `uint`, all without a
    // trailing space.
    if (isEmbeddedContentExpression(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, TYPE_LITERAL_VALUES);

      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "int", "uint");
      return createKeywordItems(keywords, contributor);
    }

    // getParentOfType looks strictly above the grandparent, so any enclosing loop counts, even
    // through nested blocks.
    boolean loopContext = isLoopContext(grandParent);
    if (loopContext) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "continue");
    }

    // `break` is valid in loops and in case clause bodies, while `continue` is valid only in
    // loops.
    if (loopContext || isCaseClauseBodyContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "break");
    }

    // `return` is offered only when the statement sits inside a function, and it gets its own
    // priority constant rather than the keyword priority.
    if (isFunctionBodyStatementContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC, false, "return");
    }

    if (isThisOwnerContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "this");
    }

    // This is the nearest visible leaf before the parent. A `for` token here enables `each`, and a
    // `(` under a for statement marks the start of the header.
    final PsiElement sibling = PsiTreeUtil.prevVisibleLeaf(parent);

    appendEachKeyword(keywords, commonSettings, sibling);
    
    //noinspection SuspiciousMethodCalls
    if (sibling != null && sibling.getNode().getElementType() == JSTokenTypes.LPAR && grandParent instanceof JSForStatement) {
      // Right after `for (` only declaration keywords are offered; `const` and `let` depend on the
      // dialect features. The method then returns before the default keywords are added.
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "var");
      if (DialectDetector.hasFeature(parent, JSLanguageFeature.CONST_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "const");
      }
      if (DialectDetector.hasFeature(parent, JSLanguageFeature.LET_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "let");
      }

      return createKeywordItems(keywords, contributor);
    }

    // This is the fallback for statement positions: the general keyword set, then the
    // contributor's dialect-specific keywords for this grandparent.
    appendDefaultKeywords(keywords, context, commonSettings);

    contributor.appendSpecificKeywords(consumer, context, grandParent);

    return createKeywordItems(keywords, contributor);
  }

  /**
   * `each` is appended only when the dialect has FOR_EACH and the preceding token is `for`. Its
   * spacing follows the for-parenthesis setting because a parenthesis comes after `for each`.
   */
  private static void appendEachKeyword(List<Trinity<String, JSLookupPriority, Boolean>> keywords, CommonCodeStyleSettings commonSettings, PsiElement sibling) {
    if (sibling != null &&
        DialectDetector.hasFeature(sibling, JSLanguageFeature.FOR_EACH) &&
        sibling.getNode().getElementType() == JSTokenTypes.FOR_KEYWORD) {
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, commonSettings.SPACE_BEFORE_FOR_PARENTHESES, "each");
    }
  }

  /**
   * `function`, `new`, `void` and `delete` are left out only in a comparison that is not an
   * assignment. For `a == |` only the literals, `this` and `typeof` remain; for `x = |` or a call
   * argument all of them are offered.
   */
  private static void appendExpressionKeywords(List<Trinity<String, JSLookupPriority, Boolean>> keywords, CommonCodeStyleSettings commonSettings, PsiElement grandParent) {
    boolean comparison = isComparisonContext(grandParent);
    boolean assignment = isAssignmentContext(grandParent);
    final JSLookupPriority priority = JSLookupPriority.KEYWORDS_PRIORITY;
    appendKeywords(keywords, priority, false, TYPE_LITERAL_VALUES);

    appendKeywords(keywords, priority, false, "this");
    
    if (assignment || !comparison) {
      boolean spaceBetweenFunctionAndLParen = commonSettings.SPACE_BEFORE_METHOD_PARENTHESES;
      appendKeywords(keywords, priority, spaceBetweenFunctionAndLParen, "function");
    }
    appendKeywords(keywords, priority, true, "typeof");

    if (assignment || !comparison) {
      appendKeywords(keywords, priority, true, "new");
    }

    if (assignment || !comparison) {
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "void", "delete");
    }
  }

  /**
   * Returns false when the reference is an operand of the grandparent, meaning its condition,
   * switch expression, thrown or returned value, or for-in collection. Only a standalone statement
   * position returns true.
   */
  private static boolean isStatementContext(@NotNull PsiElement parent, @NotNull PsiElement grandParent) {
    if (grandParent instanceof JSConditionOwner) {
      final PsiElement condition = ((JSConditionOwner)grandParent).getCondition();
      if (condition == parent) return false;
    }
    if (grandParent instanceof JSSwitchStatement) {
      final PsiElement expression = ((JSSwitchStatement)grandParent).getSwitchExpression();
      if (expression == parent) return false;
    }
    if (grandParent instanceof JSThrowStatement) {
      final PsiElement expr = ((JSThrowStatement)grandParent).getExpression();
      if (expr == parent) return false;
    }
    if (grandParent instanceof JSReturnStatement) {
      final PsiElement expr = ((JSReturnStatement)grandParent).getExpression();
      if (expr == parent) return false;
    }
    if (grandParent instanceof JSForInStatement) {
      final PsiElement expr = ((JSForInStatement)grandParent).getCollectionExpression();
      if (expr == parent) return false;
    }
    return  true;
  }

  /**
   * Returns true when the statement before the caret looks unfinished, so an operator may continue
   * it. For example, `var x = a` with no semicolon, then the caret on the next line, allows `in`.
   */
  private static boolean isContextForOperation(@Nullable PsiElement prevSibling) {
    if (prevSibling instanceof PsiErrorElement) {
      // This means there's an error in the context and forgot to type expression
      return true;
    }
    if (prevSibling instanceof JSReturnStatement) {
      if (PsiUtilCore.getElementType(prevSibling.getLastChild()) != JSTokenTypes.SEMICOLON) {
        return true;
      }
    }
    else if (prevSibling instanceof JSVarStatement) {
      JSVarStatement prev = (JSVarStatement)prevSibling;
      final PsiElement child = prev.getLastChild();
      // A var statement with no children counts as unfinished, the same as one that does not end
      // in a semicolon.
      if (child == null || child.getNode().getElementType() != JSTokenTypes.SEMICOLON) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static KeywordCompletionConsumer createKeywordConsumer(List<Trinity<String, JSLookupPriority, Boolean>> keywords) {
    // This adapter lets contributors append through the shared appendKeywords logic without direct
    // access to the list.
    KeywordCompletionConsumer keywordConsumer = new KeywordCompletionConsumer() {
      @Override
      public void consume(JSLookupPriority priority, boolean explicitSpace, String... requestedKeywords) {
        appendKeywords(keywords, priority, explicitSpace, requestedKeywords);  
      }
    };
    return keywordConsumer;
  }

  /**
   * The grandparent must be a binary expression whose operator is one of the equality operations,
   * such as `==` or `!==`.
   */
  private static boolean isComparisonContext(@Nullable PsiElement grandParent) {
     return grandParent instanceof JSBinaryExpression && 
            (JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)grandParent).getOperationSign()));
  }

  /**
   * A call argument list counts as an assignment context, the same as the right side of a plain
   * `=`.
   */
  private static boolean isAssignmentContext(@Nullable PsiElement grandParent) {
    return grandParent instanceof JSArgumentList || 
          (grandParent instanceof JSBinaryExpression && 
            ((JSBinaryExpression)grandParent).getOperationSign() == JSTokenTypes.EQ
           );
  }

  /**
   * Each statement keyword is put in the space or no-space group by its code-style setting. For
   * example, with SPACE_BEFORE_IF_PARENTHESES on, `if` is inserted with a following space; with it
   * off, the user types `(` directly after `if`.
   */
  private static void appendDefaultKeywords(List<Trinity<String, JSLookupPriority, Boolean>> keywords, @NotNull PsiElement context, @NotNull CommonCodeStyleSettings commonSettings) {
    final JSLookupPriority defaultPriority = JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY;

    final ArrayList<String> noSpaceKeywords = new ArrayList<>(30);
    ContainerUtil.addAll(noSpaceKeywords, KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE);

    final ArrayList<String> spaceKeywords = new ArrayList<>(20);
    ContainerUtil.addAll(spaceKeywords, DEFAULT_KEYWORDS_WITH_WHITESPACE);

    (commonSettings.SPACE_BEFORE_WHILE_PARENTHESES ? spaceKeywords : noSpaceKeywords).add("while");
    (commonSettings.SPACE_BEFORE_DO_LBRACE ? spaceKeywords : noSpaceKeywords).add("do");
    (commonSettings.SPACE_BEFORE_FOR_PARENTHESES ? spaceKeywords : noSpaceKeywords).add("for");
    (JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH ? spaceKeywords : noSpaceKeywords).add("function");
    (commonSettings.SPACE_BEFORE_IF_PARENTHESES ? spaceKeywords : noSpaceKeywords).add("if");
    (commonSettings.SPACE_BEFORE_TRY_LBRACE ? spaceKeywords : noSpaceKeywords).add("try");
    (commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES ? spaceKeywords : noSpaceKeywords).add("switch");
    // Both groups get NON_CONTEXT_KEYWORDS_PRIORITY, so any context-specific entry appended
    // earlier at a higher priority keeps its own spacing.
    appendKeywords(keywords, defaultPriority, false, ArrayUtilRt.toStringArray(noSpaceKeywords));
    appendKeywords(keywords, defaultPriority, true, ArrayUtilRt.toStringArray(spaceKeywords));
    // `with` is added directly at the lowest priority and always gets a space, whatever the style
    // settings are.
    keywords.add(Trinity.create("with", JSLookupPriority.LOWEST_PRIORITY, true));
  }

  /**
   * Error elements and whitespace are skipped, so the caret counts as the first child even after a
   * parse error.
   */
  private static boolean isCaseClauseContext(@NotNull PsiElement context, @Nullable PsiElement parent) {
    return parent instanceof JSCaseClause &&
           SyntaxTraverser.psiTraverser().children(parent)
             .filter(Conditions.not(Conditions.instanceOf(PsiErrorElement.class, PsiWhiteSpace.class)))
             .first() == context;
  }

  /**
   * The lookup is strict, so the passed element itself is not checked; only its ancestors are.
   */
  private static boolean isCaseClauseBodyContext(@Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSCaseClause.class) != null;
  }

  private static boolean isLoopContext(@Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSLoopStatement.class) != null;
  }

  /**
   * Needs an expression statement plus any enclosing function, so a statement nested in blocks
   * inside a function also qualifies.
   */
  private static boolean isFunctionBodyStatementContext(@Nullable PsiElement grandParent) {
    if (grandParent instanceof JSExpressionStatement &&
        PsiTreeUtil.getParentOfType(grandParent, JSFunction.class) != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns false inside a TypeScript enum unless a function, module, class or object literal lies
   * in between. Outside any TypeScript module it returns true. Inside a module, it returns true
   * only if a function (found through lambdas) or a field encloses the element.
   */
  private static boolean isThisOwnerContext(@Nullable PsiElement parent) {
    PsiElement typedOwner = PsiTreeUtil.getParentOfType(parent, TypeScriptEnum.class, true,
                                                        TypeScriptFunction.class, TypeScriptModule.class,
                                                        TypeScriptClass.class, JSObjectLiteralExpression.class);

    if (typedOwner != null) return false;

    typedOwner = PsiTreeUtil.getParentOfType(parent, TypeScriptModule.class);
    if (typedOwner == null) return true;

    typedOwner = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
    if (typedOwner == null) {
      typedOwner = PsiTreeUtil.getParentOfType(parent, JSField.class);
    }

    if (typedOwner != null) return  true;

    return false;
  }

  /**
   * Covers break/continue labels, literals, property and variable names, XML attributes, function
   * or module name identifiers, string tokens, comments, attributes, and references that are
   * self-references or sit under a typeof type query.
   */
  private static boolean isNoKeywordsContext(@NotNull PsiElement context, PsiElement parent) {
    return parent instanceof JSBreakStatement ||
           parent instanceof JSContinueStatement ||
           parent instanceof JSLiteralExpression ||
           parent instanceof JSProperty ||
           parent instanceof JSVariable ||
           parent instanceof XmlAttribute ||
           parent instanceof XmlAttributeValue ||
           parent instanceof JSFunction && ((JSFunction)parent).getNameIdentifier() == context ||
           parent instanceof TypeScriptModule && ((TypeScriptModule)parent).getNameIdentifier() == context ||
           JSTokenTypes.STRING_LITERALS.contains(context.getNode().getElementType()) ||
           PsiTreeUtil.getNonStrictParentOfType(context, PsiComment.class) != null ||
           PsiTreeUtil.getNonStrictParentOfType(context, JSAttribute.class) != null ||
           parent instanceof JSReferenceExpression && (JSResolveUtil.isSelfReference(parent) || parent.getParent() instanceof TypeScriptTypeofType);

  }

  private static boolean isES6ShortHandedProperty(PsiElement parent, PsiElement grandParent) {
    // A true result means the reference is the property's name identifier, as in the shorthand
    // `{a}`.
    return grandParent instanceof JSProperty && ((JSProperty)grandParent).getNameIdentifier() == parent;
  }
  
  private static boolean isEmbeddedContentExpression(PsiElement grandParent) {
    // The node is checked for null before its element type is compared with EMBEDDED_EXPRESSION.
    return grandParent instanceof JSEmbeddedContent && 
          (grandParent.getNode() != null && grandParent.getNode().getElementType() == JSStubElementTypes.EMBEDDED_EXPRESSION);
  }

  /**
   * `case` gets a trailing space for its expression, while `default` gets none because a colon
   * follows it.
   */
  private static void appendCaseKeywords(List<? super Trinity<String, JSLookupPriority, Boolean>> keywords) {
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "case");
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "default");
  }

  /**
   * Appends one triple per keyword with the same priority and spacing; no duplicate check happens
   * here.
   */
  public static void appendKeywords(List<? super Trinity<String, JSLookupPriority, Boolean>> keywords, @NotNull JSLookupPriority priority,
                                    boolean explicitSpace, String... keywordsArr) {
    for (String keyword : keywordsArr) {
      keywords.add(Trinity.create(keyword, priority, explicitSpace));
    }
  }

  /**
   * A duplicate replaces the stored entry only when the stored priority compares lower than the
   * new one, so equal priorities keep the first entry and its spacing flag. For example, `if`
   * appended after `else` at SMART_KEYWORDS_PRIORITY and again by appendDefaultKeywords becomes a
   * single item with whichever priority compares greater.
   */
  private static LookupElement[] createKeywordItems(List<Trinity<String, JSLookupPriority, Boolean>> keywords, JSCompletionKeywordsContributor contributor) {
    final Map<String, Pair<JSLookupPriority, Boolean>> keywordsMap = new THashMap<>();
    for (Trinity<String, JSLookupPriority, Boolean> keyword : keywords) {
      Pair<JSLookupPriority, Boolean> oldKeywordValue = keywordsMap.get(keyword.first);
      if (oldKeywordValue == null || oldKeywordValue.first.compareTo(keyword.second) < 0) {
        // Accept new keyword value only if priority is higher
        keywordsMap.put(keyword.first, Pair.create(keyword.second, keyword.third));
      }
    }
    // Items follow the hash map's iteration order, not insertion order, so their ranking comes
    // from the attached priority alone.
    final LookupElement[] keywordsItems = new LookupElement[keywordsMap.size()];
    int i = 0;
    for (Map.Entry<String, Pair<JSLookupPriority, Boolean>> pair : keywordsMap.entrySet()) {
      final String keyword = pair.getKey();
      final InsertHandler<LookupElement> insertHandler;
      // A handler from the contributor overrides the spacing flag; without one, the flag chooses
      // between adding a space and the default JS handler.
      InsertHandler<LookupElement> customInsertHandler = contributor.createInsertHandlerForKeyword(keyword);
      LookupElementBuilder builder = LookupElementBuilder.create(keyword).withBoldness(true);
      if (customInsertHandler != null) {
        insertHandler = customInsertHandler;
      } else {
        insertHandler = pair.getValue().second ? AddSpaceInsertHandler.INSTANCE : JSInsertHandler.DEFAULT;
      }
      builder = builder.withInsertHandler(insertHandler);
      // The priority stored for the keyword is attached to the item here, and it sets where the
      // keyword ranks among other completions.
      LookupElement item = JSCompletionUtil.withJSLookupPriority(builder, pair.getValue().first);
      // Items whose handler is a JSKeywordInsertHandlerBase are marked as always interactive.
      if (insertHandler instanceof JSKeywordInsertHandlerBase) {
        item.putUserData(LookupElementInteractivity.KEY, LookupElementInteractivity.ALWAYS);
      }
      keywordsItems[i++] = item;
    }
    return keywordsItems;
  }
}
