/*
 * Offers JavaScript keyword completions at the caret, chosen by what surrounds the caret in the
 * syntax tree. addCompletions takes its variants either from an expression code fragment or from
 * getDefaultKeywordVariants, and shows each one in bold. getDefaultKeywordVariants looks at the
 * caret element, its parent and its grandparent in a fixed order of checks, and the first case
 * that applies returns. Each check adds (keyword, priority, add-space) triples to one shared list
 * through appendKeywords, either directly or through a consumer passed to the dialect's keywords
 * contributor. Every return path goes through createKeywordItems, which keeps one entry per
 * keyword and attaches an insert handler to each.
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
import com.intellij.lang.ASTNode;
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
import com.intellij.lang.javascript.psi.JSExpression;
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
import com.intellij.lang.javascript.psi.JSPsiElementBase;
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

/**
 * Has no instance state, and every helper is static, so the public getDefaultKeywordVariants,
 * isExactContextForOperation and appendKeywords can be used without a provider instance.
 */
public class JSKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Literal keywords offered in expression and embedded-expression positions. They are inserted
   * with no trailing space because they are usually followed by punctuation.
   */
  public static final String[] TYPE_LITERAL_VALUES = {"true", "false", "null"};
  /**
   * Seed for the no-space list in appendDefaultKeywords. Style-dependent keywords such as while,
   * for and if join this list when their spacing option is off.
   */
  private static final String[] KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE = {"true", "false", "null", "debugger"};
  /**
   * Keywords that appendDefaultKeywords always inserts with a trailing space, whatever the code
   * style says.
   */
  private static final String[] DEFAULT_KEYWORDS_WITH_WHITESPACE = {"const", "delete", "new", "throw", "typeof", "var", "void"};

  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    if (parameters == null) $$$reportNull$$$0(0);
    if (context == null) $$$reportNull$$$0(1);
    if (result == null) $$$reportNull$$$0(2);
    // The original file, rather than the copy used for completion, decides whether the caret is in
    // an expression code fragment.
    final PsiFile originalFile = parameters.getPosition().getContainingFile().getOriginalFile();

    List list;
    // An expression code fragment supplies its own top-level variants, and no keyword analysis
    // runs for it.
    if (originalFile instanceof JSExpressionCodeFragment) {
        list = ((JSExpressionCodeFragment)originalFile).getTopLevelVariants(parameters.getPosition());
    } else {
      list = Arrays.asList(getDefaultKeywordVariants(parameters.getPosition()));
    }

    List<LookupElement> adapted = new ArrayList<>(list.size());
    // The list is raw and may hold items of any kind, so each item is turned into a bold
    // LookupElement before all of them are added in one batch.
    for(Object lookupItem:list) {
      adapted.add(JSLookupUtilImpl.toBoldLookupElement(lookupItem));
    }

    result.addAllElements(adapted);
  }

  /**
   * Checks run in a fixed order and the first one that matches returns, so a context matched early
   * never gets the generic keywords added at the end. A new case has to go before any branch that
   * would otherwise catch it.
   */
  public static LookupElement @NotNull [] getDefaultKeywordVariants(final @NotNull PsiElement context) {
    if (context == null) $$$reportNull$$$0(3);
    // Duplicate keywords may pile up here with different priorities or space flags.
    // createKeywordItems settles them, keeping the highest priority.
    List<Trinity<String, JSLookupPriority, Boolean>> keywords = new ArrayList<>();
    final JSCompletionKeywordsContributor keywordsContributor = JSHandlersFactory.forElement(context).newCompletionKeywordsContributor();
    // The consumer writes into this same list, so keywords from the dialect contributor are merged
    // and deduplicated together with the ones this class adds.
    KeywordCompletionConsumer consumer = createKeywordConsumer(keywords);
    // When process returns false, the contributor has handled the context by itself, and only what
    // it has added so far is returned.
    if (!keywordsContributor.process(consumer, context)) {
      final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
      if (elements == null) $$$reportNull$$$0(4);
      return elements;
    }

    final PsiElement parent = context.getParent();
    // Names, labels, literals, strings, comments and attributes get no keywords at all. This check
    // runs before the case-clause and reference checks.
    if (isNoKeywordsContext(context, parent)) {
      LookupElement[] elements = LookupElement.EMPTY_ARRAY;
      if (elements == null) $$$reportNull$$$0(5);
      return elements;
    }

    // When the caret element is the first real child of a case clause, only case and default make
    // sense there.
    if (isCaseClauseContext(context, parent)) {
      appendCaseKeywords(keywords);
      final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
      if (elements == null) $$$reportNull$$$0(6);
      return elements;
    }

    final CommonCodeStyleSettings commonSettings = JSCodeStyleSettings.getCommonSettings(context);
    final PsiElement grandParent = parent.getParent();

    // An identifier being typed normally parses as a reference expression, and that case splits
    // into new-expression, statement and expression positions.
    if(parent instanceof JSReferenceExpression) {
      // In a qualified reference such as a.b, or in text that holds ':', nothing is offered,
      // because no keyword can follow a qualifier there.
      if (((JSReferenceExpression)parent).getQualifier_2() != null || parent.textContains('.') || parent.textContains(':')) {
        LookupElement[] elements = LookupElement.EMPTY_ARRAY;
        if (elements == null) $$$reportNull$$$0(7);
        return elements;
      }

      // After new, only function is offered. It gets a trailing space only if the JS style asks
      // for a space before a function's parenthesis.
      if (grandParent instanceof JSNewExpression) {
        final boolean appendSpace = JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH;
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, appendSpace, "function");

        final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
        if (elements == null) $$$reportNull$$$0(8);
        return elements;
      } else if (grandParent instanceof JSStatement && isStatementContext(parent, grandParent)) {
        // A reference owned by a do-while that is not its condition sits after the loop body,
        // where only while can follow.
        if (grandParent instanceof JSDoWhileStatement) {
          boolean appendSpace = commonSettings.SPACE_BEFORE_WHILE_PARENTHESES;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, appendSpace, "while");

          final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
          if (elements == null) $$$reportNull$$$0(9);
          return elements;
        }

        // The keyword that can continue depends on the statement just before this one: an if
        // allows else, and a try allows catch and finally. These are added without returning, so
        // later checks can add more.
        final PsiElement prevStatement = PsiTreeUtil.getPrevSiblingOfType(grandParent, JSStatement.class);

        if (prevStatement instanceof JSIfStatement) {
          boolean appendSpace = commonSettings.SPACE_BEFORE_ELSE_LBRACE;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, appendSpace, "else");
        }
        else if (prevStatement instanceof JSTryStatement) {
          boolean appendSpace = commonSettings.SPACE_BEFORE_CATCH_PARENTHESES;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, appendSpace, "catch");
          appendSpace = commonSettings.SPACE_BEFORE_FINALLY_LBRACE;
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, appendSpace, "finally");
        }
        if (grandParent instanceof JSExpressionStatement) {
          // Whitespace and comments are skipped, so a comment between else and the caret still
          // counts as following else.
          PsiElement prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);

          // Right after else, if is offered so that an else if can be completed.
          if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.ELSE_KEYWORD) {
            boolean appendSpace = commonSettings.SPACE_BEFORE_IF_PARENTHESES;
            appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, appendSpace, "if");
          }

          PsiElement grandParentParent = grandParent.getParent();

          // A statement inside a case body can also start the next case or the default clause.
          if (grandParentParent instanceof JSCaseClause) {
            appendCaseKeywords(keywords);
          }
          // Inside a for header, an error element is skipped first. For example, in for (var x |,
          // the previous sibling is the var statement, so only of and in are offered, each
          // followed by a space.
          if (grandParentParent instanceof JSForStatement) {
            if (prevSibling instanceof PsiErrorElement) prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prevSibling);
            if (prevSibling instanceof JSVarStatement) {
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "of", "in");

              final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
              if (elements == null) $$$reportNull$$$0(10);
              return elements;
            }
          }
          else if (isContextForOperation(prevSibling)) {
            appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "in");
            appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "instanceof");

            final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
            if (elements == null) $$$reportNull$$$0(11);
            return elements;
          }
        }
      }
      else {
        // In an ES6 shorthand property such as {a}, the reference is the property's own name, so
        // no keyword fits.
        if (isES6ShortHandedProperty(parent, grandParent)){
          LookupElement[] elements = LookupElement.EMPTY_ARRAY;
          if (elements == null) $$$reportNull$$$0(12);
          return elements;
        }

        // In an expression position, the built-in expression keywords come first and the dialect's
        // extras second, and then the method returns.
        appendExpressionKeywords(keywords, commonSettings, grandParent);
        keywordsContributor.appendExpressionContextKeywords(consumer, context, grandParent);

        final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
        if (elements == null) $$$reportNull$$$0(13);
        return elements;
      }
    }

    // The checks from here on run when the parent is not a reference, or when the statement branch
    // above added keywords but did not return.
    if (isEmbeddedContentExpression(grandParent)) {
      // Embedded expressions get only the literal values plus int and uint, all without a trailing
      // space.
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, TYPE_LITERAL_VALUES);
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "int", "uint");
      final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
      if (elements == null) $$$reportNull$$$0(14);
      return elements;
    }

    // Both this helper and the case-body helper use PsiTreeUtil.getParentOfType, which looks only
    // at strict ancestors of grandParent. continue needs a loop, while break needs a loop or a
    // case body.
    final boolean isLoop = isLoopContext(grandParent);
    if (isLoop) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "continue");
    }

    if ((isLoop || isCaseClauseBodyContext(grandParent))) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "break");
    }

    if (isFunctionBodyStatementContext(grandParent)) {
      // return is offered only in an expression statement inside a function, and it gets its own
      // priority rather than the usual keyword priority.
      appendKeywords(keywords, JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC, false, "return");
    }

    if (isThisOwnerContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "this");
    }

    // The visible token before the reference picks the for-related keywords. After for, each may
    // be offered; after for (, declaration keywords are offered.
    final PsiElement sibling = PsiTreeUtil.prevVisibleLeaf(parent);
    appendEachKeyword(keywords, commonSettings, sibling);
    // For example, in for (v the previous leaf is the left parenthesis, and the grandparent is the
    // for statement. That gives var, plus const and let when the dialect supports them, all with a
    // trailing space, and the method returns.
    if (sibling != null && sibling.getNode().getElementType() == JSTokenTypes.LPAR && grandParent instanceof JSForStatement) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "var");
      if (DialectDetector.hasFeature(parent, JSLanguageFeature.CONST_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "const");
      }
      if (DialectDetector.hasFeature(parent, JSLanguageFeature.LET_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "let");
      }
      final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
      if (elements == null) $$$reportNull$$$0(15);
      return elements;
    }

    // Fallback for statement positions: the full set of statement keywords, followed by the
    // contributor's dialect-specific ones.
    appendDefaultKeywords(keywords, context, commonSettings);
    keywordsContributor.appendSpecificKeywords(consumer, context, grandParent);

    final LookupElement[] elements = createKeywordItems(keywords, keywordsContributor);
    if (elements == null) $$$reportNull$$$0(16);
    return elements;
  }

  /**
   * Adds each only after a for token in a dialect that has the FOR_EACH feature. A trailing space
   * is added when the style puts a space before the for parenthesis.
   */
  private static void appendEachKeyword(@NotNull List<Trinity<String, JSLookupPriority, Boolean>> keywords, @NotNull CommonCodeStyleSettings commonSettings, @Nullable PsiElement sibling) {
    if (keywords == null) $$$reportNull$$$0(17);
    if (commonSettings == null) $$$reportNull$$$0(18);
    if (sibling != null &&
        DialectDetector.hasFeature(sibling, JSLanguageFeature.FOR_EACH) &&
        sibling.getNode().getElementType() == JSTokenTypes.FOR_KEYWORD) {
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, commonSettings.SPACE_BEFORE_FOR_PARENTHESES, "each");
    }
  }

  /**
   * Literals, this and typeof are always offered. function, new and void are left out in a
   * comparison, unless the position counts as an assignment. For example, in x == | only literals,
   * this and typeof appear, while in x = | all of them do.
   */
  private static void appendExpressionKeywords(@NotNull List<Trinity<String, JSLookupPriority, Boolean>> keywords, @NotNull CommonCodeStyleSettings commonSettings, @Nullable PsiElement grandParent) {
    if (keywords == null) $$$reportNull$$$0(19);
    if (commonSettings == null) $$$reportNull$$$0(20);
    final boolean isComparison = isComparisonContext(grandParent);
    final boolean isAssignment = isAssignmentContext(grandParent);
    JSLookupPriority priority = JSLookupPriority.KEYWORDS_PRIORITY;
    appendKeywords(keywords, priority, false, TYPE_LITERAL_VALUES);
    appendKeywords(keywords, priority, false, "this");

    if (isAssignment || !isComparison) {
      final boolean appendSpace = commonSettings.SPACE_BEFORE_METHOD_PARENTHESES;
      appendKeywords(keywords, priority, appendSpace, "function");
    }

    appendKeywords(keywords, priority, true, "typeof");

    if (isAssignment || !isComparison) {
      appendKeywords(keywords, priority, true, "new");
    }

    if (isAssignment || !isComparison) {
      // Inside an argument list, delete is not offered, but void still is.
      if (grandParent instanceof JSArgumentList) {
        appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "void");
      } else {
        appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "void", "delete");
      }
    }
  }

  /**
   * Returns false when the parent fills the expression slot of a condition owner, a switch, a
   * throw, a return or a for-in collection. Those slots are completed as expressions, not
   * statements.
   */
  private static boolean isStatementContext(@NotNull PsiElement parent, @NotNull PsiElement grandParent) {
    if (parent == null) $$$reportNull$$$0(21);
    if (grandParent == null) $$$reportNull$$$0(22);
    if (grandParent instanceof JSConditionOwner && ((JSConditionOwner)grandParent).getCondition() == parent) {
      return false;
    }
    if (grandParent instanceof JSSwitchStatement && ((JSSwitchStatement)grandParent).getSwitchExpression() == parent) {
      return false;
    }
    if (grandParent instanceof JSThrowStatement && ((JSThrowStatement)grandParent).getExpression() == parent) {
      return false;
    }
    if (grandParent instanceof JSReturnStatement && ((JSReturnStatement)grandParent).getExpression() == parent) {
      return false;
    }
    if (grandParent instanceof JSForInStatement && ((JSForInStatement)grandParent).getCollectionExpression() == parent) {
      return false;
    }
    return true;
  }

  /**
   * Decides whether the element before the caret is left open, so that the next word continues it
   * as a binary operation. A lone error element, or an expression that ends in one, counts as
   * open.
   */
  private static boolean isContextForOperation(@Nullable PsiElement prevSibling) {
    if (prevSibling instanceof PsiErrorElement) return true;
    if (prevSibling instanceof JSExpression && endsWithErrorElement(prevSibling)) return true;
    if (prevSibling instanceof JSReturnStatement) {
      // A return statement is still open unless its last child is a semicolon.
      return PsiUtilCore.getElementType(prevSibling.getLastChild()) != JSTokenTypes.SEMICOLON;
    } else if (prevSibling instanceof JSVarStatement){
      JSVarStatement prev = (JSVarStatement) prevSibling;
      final PsiElement child = prev.getLastChild();
      final PsiElement sibling = prev.getNextSibling();

      // A var statement is still open if it has no children. It is also open if it lacks a closing
      // semicolon and whatever follows it has no newline. For example, var a = b | on one line
      // counts, but a line break after b does not.
      return  child == null ||
              (child.getNode().getElementType() != JSTokenTypes.SEMICOLON &&
              (sibling == null || !sibling.textContains('\n')));
    }
    return false;
  }

  private static boolean endsWithErrorElement(@Nullable PsiElement prevSibling) {
    if (prevSibling == null) return false;
    while(prevSibling instanceof JSExpression) prevSibling = prevSibling.getLastChild();
    return prevSibling instanceof PsiErrorElement;
  }

  @NotNull
  private static KeywordCompletionConsumer createKeywordConsumer(final List<Trinity<String, JSLookupPriority, Boolean>> keywords) {
    return new KeywordCompletionConsumer() {
      @Override
      public void consume(JSLookupPriority priority, boolean appendSpaces, String... contributorKeywords) {
        appendKeywords(keywords, priority, appendSpaces, contributorKeywords);
      }
    };
  }

  private static boolean isComparisonContext(final @Nullable PsiElement grandParent) {
    // A comparison here means a binary expression whose operator is one of the equality operators.
    return grandParent instanceof JSBinaryExpression &&
           JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)grandParent).getOperationSign());
  }

  private static boolean isAssignmentContext(final @Nullable PsiElement grandParent) {
    // An argument list counts as an assignment position, the same as the right side of a plain =
    // operator.
    return grandParent instanceof JSArgumentList ||
           grandParent instanceof JSBinaryExpression && ((JSBinaryExpression)grandParent).getOperationSign() == JSTokenTypes.EQ;
  }


  /**
   * Looks at the sibling before the parent's parent, skipping whitespace. Any whitespace that
   * holds a newline ends the check with false, so an expression on the previous line never counts
   * as open. The remaining sibling is then judged by isContextForOperation.
   */
  public static boolean isExactContextForOperation(@NotNull PsiElement parentContext) {
    if (parentContext == null) $$$reportNull$$$0(23);

    PsiElement gradParent = parentContext.getParent();

    if (gradParent == null) return false;

    PsiElement prev = gradParent.getPrevSibling();

    while(prev != null && prev instanceof PsiWhiteSpace) {
      if (prev.textContains('\n')) return false;
      prev = prev.getPrevSibling();
    }

    return isContextForOperation(prev);
  }

  /**
   * Each style-dependent keyword goes into exactly one of the two lists, depending on its spacing
   * option. For example, when SPACE_BEFORE_IF_PARENTHESES is off, if joins the no-space list and
   * is inserted with no trailing space. The list capacities are only initial sizes.
   */
  private static void appendDefaultKeywords(@NotNull List<Trinity<String, JSLookupPriority, Boolean>> keywords, @NotNull PsiElement context, @NotNull CommonCodeStyleSettings commonSettings) {
    if (keywords == null) $$$reportNull$$$0(24);
    if (context == null) $$$reportNull$$$0(25);
    if (commonSettings == null) $$$reportNull$$$0(26);
    List<String> keywordsFollowedNotOnlyBySpaceList = new ArrayList<>(30);

    ContainerUtil.addAll(keywordsFollowedNotOnlyBySpaceList, KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE);
    List<String> defaultKeywordsWithSpaceList = new ArrayList<>(20);

    ContainerUtil.addAll(defaultKeywordsWithSpaceList, DEFAULT_KEYWORDS_WITH_WHITESPACE);

    (commonSettings.SPACE_BEFORE_WHILE_PARENTHESES ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("while");
    (commonSettings.SPACE_BEFORE_DO_LBRACE ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("do");

    (commonSettings.SPACE_BEFORE_FOR_PARENTHESES ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("for");
    (JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH ?
     defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("function");

    (commonSettings.SPACE_BEFORE_IF_PARENTHESES ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("if");

    (commonSettings.SPACE_BEFORE_TRY_LBRACE ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("try");
    (commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES ? defaultKeywordsWithSpaceList : keywordsFollowedNotOnlyBySpaceList).add("switch");

    // Both lists share the non-context priority and differ only in the space flag. with is added
    // last at the lowest priority, so any other mention of with outranks it.
    appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, ArrayUtilRt.toStringArray(keywordsFollowedNotOnlyBySpaceList));
    appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, ArrayUtilRt.toStringArray(defaultKeywordsWithSpaceList));
    keywords.add(Trinity.create("with", JSLookupPriority.LOWEST_PRIORITY, true));
  }

  /**
   * The first child that is neither an error element nor whitespace must be the caret element
   * itself, meaning the caret is where the clause begins.
   */
  private static boolean isCaseClauseContext(@NotNull PsiElement context, @Nullable PsiElement parent) {
    if (context == null) $$$reportNull$$$0(27);
    return parent instanceof JSCaseClause &&
           SyntaxTraverser.psiTraverser().children(parent).filter(
             Conditions.not(Conditions.instanceOf(PsiErrorElement.class, PsiWhiteSpace.class))).first() == context;
  }

  private static boolean isCaseClauseBodyContext(final @Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSCaseClause.class) != null;
  }

  private static boolean isLoopContext(final @Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSLoopStatement.class) != null;
  }

  private static boolean isFunctionBodyStatementContext(final @Nullable PsiElement grandParent) {
    return grandParent instanceof JSExpressionStatement && PsiTreeUtil.getParentOfType(grandParent, JSFunction.class) != null;
  }

  /**
   * Returns false when a TypeScript enum encloses the element and no function, module, class or
   * object literal lies between them. Outside any TypeScript module the answer is true. Inside
   * one, this is offered only within a function (looking through lambdas) or a field.
   */
  private static boolean isThisOwnerContext(@Nullable PsiElement parent) {
    if (PsiTreeUtil.getParentOfType(parent, TypeScriptEnum.class, true, TypeScriptFunction.class,
                                    TypeScriptModule.class, TypeScriptClass.class, JSObjectLiteralExpression.class) != null) {
      return false;
    }
    if (PsiTreeUtil.getParentOfType(parent, TypeScriptModule.class) == null) {
      return true;
    } else {
      JSPsiElementBase parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
      if (parentFunction == null) {
        parentFunction = PsiTreeUtil.getParentOfType(parent, JSField.class);
      }
      return parentFunction != null;
    }
  }

  /**
   * Covers, among others, break and continue labels, literals, property and variable names, XML
   * attributes, and the name of a function or module. It also covers string tokens, comments,
   * attributes, self references, references under a TypeScript typeof type, and positions right
   * after a literal.
   */
  private static boolean isNoKeywordsContext(@NotNull PsiElement context, PsiElement parent) {
    if (context == null) $$$reportNull$$$0(28);
    return
      parent instanceof JSBreakStatement ||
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
      (parent instanceof JSReferenceExpression && (JSResolveUtil.isSelfReference(parent) || parent.getParent() instanceof TypeScriptTypeofType)) ||
           parent != null && isJustAfterLiteral(parent);
  }

  /**
   * Skips at most one error element. The check takes the leaf right before the parent, and since
   * prevLeaf does not skip whitespace, a space between the literal and the caret ends the match.
   */
  private static boolean isJustAfterLiteral(@NotNull PsiElement parent) {
    if (parent == null) $$$reportNull$$$0(29);
    PsiElement leaf = PsiTreeUtil.prevLeaf(parent);

      if (leaf instanceof PsiErrorElement) leaf = PsiTreeUtil.prevLeaf(leaf);
      if (leaf != null && JSTokenTypes.LITERALS.contains(PsiUtilCore.getElementType(leaf))) return true;

    return false;
  }

  /**
   * True when the reference is itself the name of the enclosing property, as in the shorthand {a}.
   */
  private static boolean isES6ShortHandedProperty(PsiElement parent, PsiElement grandParent) {
    return grandParent instanceof JSProperty && ((JSProperty)grandParent).getNameIdentifier() == parent;
  }

  private static boolean isEmbeddedContentExpression(final PsiElement grandParent) {
    final ASTNode grandParentNode;
    return grandParent instanceof JSEmbeddedContent &&
           (grandParentNode = grandParent.getNode()) != null &&
           grandParentNode.getElementType() == JSStubElementTypes.EMBEDDED_EXPRESSION;
  }

  /**
   * case takes a trailing space before its expression, while default does not.
   */
  private static void appendCaseKeywords(final List<? super Trinity<String, JSLookupPriority, Boolean>> keywords) {
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "case");
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "default");
  }

  /**
   * Adds one triple per name and keeps duplicates. An empty names array adds nothing.
   */
  public static void appendKeywords(List<? super Trinity<String, JSLookupPriority, Boolean>> keywords,
                                    @NotNull JSLookupPriority priority,
                                    boolean appendSpace,
                                    String... names) {
    if (priority == null) $$$reportNull$$$0(30);
    for (String name : names) {
      keywords.add(Trinity.create(name, priority, appendSpace));
    }
  }

  /**
   * The returned array follows the hash map's iteration order, not the order in which keywords
   * were added.
   */
  private static LookupElement[] createKeywordItems(final List<Trinity<String, JSLookupPriority, Boolean>> keywords, JSCompletionKeywordsContributor contributor) {
    Map<String, Pair<JSLookupPriority, Boolean>> keywordsMap = new THashMap<>();

    // keep only the entry with the greatest priority for each keyword
    for (Trinity<String, JSLookupPriority, Boolean> keyword : keywords) {
      final Pair<JSLookupPriority, Boolean> oldKeywordValue = keywordsMap.get(keyword.first);

      // An entry replaces the stored one only when its priority is strictly greater by compareTo.
      // On a tie, the first entry stays, including its space flag. For example, this added twice
      // at KEYWORDS_PRIORITY keeps its first flag.
      if (oldKeywordValue == null || oldKeywordValue.first.compareTo(keyword.second) < 0) {
        keywordsMap.put(keyword.first, Pair.create(keyword.second, keyword.third));
      }
    }

    LookupElement[] result = new LookupElement[keywordsMap.size()];
    int i = 0;

    for(Map.Entry<String, Pair<JSLookupPriority,Boolean>> entry:keywordsMap.entrySet()) {
      String option = entry.getKey();
      // The insert handler is chosen per keyword, and the priority is attached afterwards through
      // withJSLookupPriority.
      InsertHandler<LookupElement> insertHandler = getInsertHandler(entry, option, contributor);
      LookupElementBuilder element = LookupElementBuilder.create(option)
          .withBoldness(true)
          .withInsertHandler(insertHandler);
      LookupElement e = JSCompletionUtil.withJSLookupPriority(element, entry.getValue().first);
      // Keywords whose handler is a JSKeywordInsertHandlerBase are marked as always interactive in
      // the lookup.
      if (insertHandler instanceof JSKeywordInsertHandlerBase) {
        e.putUserData(LookupElementInteractivity.KEY, LookupElementInteractivity.ALWAYS);
      }

      result[i++] = e;
    }
    return result;
  }

  @NotNull
  private static InsertHandler<LookupElement> getInsertHandler(Map.Entry<String, Pair<JSLookupPriority, Boolean>> entry,
                                                               String option,
                                                               JSCompletionKeywordsContributor contributor) {
    // A handler from the contributor takes precedence. Otherwise, the stored space flag picks
    // either the add-space handler or the default JS handler.
    InsertHandler<LookupElement> handlerForKeyword = contributor.createInsertHandlerForKeyword(option);
    if (handlerForKeyword != null) {
      if (handlerForKeyword == null) $$$reportNull$$$0(31);
      return handlerForKeyword;
    }

    if (entry.getValue().second) {
      InsertHandler handler = AddSpaceInsertHandler.INSTANCE;
      if (handler == null) $$$reportNull$$$0(32);
      return handler;
    } else {
      InsertHandler handler = JSInsertHandler.DEFAULT;
      if (handler == null) $$$reportNull$$$0(33);
      return handler;
    }
  }

  // Reports a violated @NotNull contract for the given check index.
  private static void $$$reportNull$$$0(int i) {
    String s;
    // For example, index 3 gives the message Argument for @NotNull parameter 'context' of
    // com/intellij/lang/javascript/completion/JSKeywordsCompletionProvider.getDefaultKeywordVariants
    // must not be null. Index 9 gives @NotNull method
    // com/intellij/lang/javascript/completion/JSKeywordsCompletionProvider.getDefaultKeywordVariants
    // must not return null.
    switch (i) {
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 31: case 32: case 33:
        s = "@NotNull method %s.%s must not return null";
        break;
      default:
        s = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    int i1;
    switch (i) {
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 31: case 32: case 33:
        i1 = 2;
        break;
      default:
        i1 = 3;
        break;
    }
    // Messages about return values take two format arguments, the class and the method. Messages
    // about parameters take three, the parameter name, the class and the method.
    Object[] os = new Object[i1];
    switch (i) {
      case 1: case 3: case 25: case 27: case 28:
        os[0] = "context";
        break;
      case 2:
        os[0] = "result";
        break;
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 31: case 32: case 33:
        os[0] = "com/intellij/lang/javascript/completion/JSKeywordsCompletionProvider";
        break;
      case 17: case 19: case 24:
        os[0] = "keywords";
        break;
      case 18: case 20: case 26:
        os[0] = "commonSettings";
        break;
      case 21: case 29:
        os[0] = "parent";
        break;
      case 22:
        os[0] = "grandParent";
        break;
      case 23:
        os[0] = "parentContext";
        break;
      case 30:
        os[0] = "priority";
        break;
      default:
        os[0] = "parameters";
        break;
    }
    switch (i) {
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16:
        os[1] = "getDefaultKeywordVariants";
        break;
      case 31: case 32: case 33:
        os[1] = "getInsertHandler";
        break;
      default:
        os[1] = "com/intellij/lang/javascript/completion/JSKeywordsCompletionProvider";
        break;
    }
    // Return-value indices leave the third slot unset, because the array for them has only two
    // entries.
    switch (i) {
      case 3:
        os[2] = "getDefaultKeywordVariants";
        break;
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 31: case 32: case 33:
        break;
      case 17: case 18:
        os[2] = "appendEachKeyword";
        break;
      case 19: case 20:
        os[2] = "appendExpressionKeywords";
        break;
      case 21: case 22:
        os[2] = "isStatementContext";
        break;
      case 23:
        os[2] = "isExactContextForOperation";
        break;
      case 24: case 25: case 26:
        os[2] = "appendDefaultKeywords";
        break;
      case 27:
        os[2] = "isCaseClauseContext";
        break;
      case 28:
        os[2] = "isNoKeywordsContext";
        break;
      case 29:
        os[2] = "isJustAfterLiteral";
        break;
      case 30:
        os[2] = "appendKeywords";
        break;
      default:
        os[2] = "addCompletions";
        break;
    }
    String s1 = String.format(s, os);
    RuntimeException e;
    // A null return value is reported as an IllegalStateException, and a null argument as an
    // IllegalArgumentException.
    switch (i) {
      case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
      case 13: case 14: case 15: case 16: case 31: case 32: case 33:
        e = new IllegalStateException(s1);
        break;
      default:
        e = new IllegalArgumentException(s1);
        break;
    }
    throw e;
  }
}
