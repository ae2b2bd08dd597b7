/*
 * Supplies JavaScript keyword completion. addCompletions takes its variants either from an
 * expression code fragment's own top-level list or from getDefaultKeywordVariants, bolds each one
 * and adds them all to the result. getDefaultKeywordVariants reads the PSI around the caret and
 * picks a case: the dialect contributor may stop early, some positions get nothing, some get a
 * short list (case/default, while after do, else, catch/finally, expression values), and the rest
 * get a general list whose trailing-space flags follow code style settings. Every keyword is
 * gathered as a (name, priority, spaceRequired) triple through appendKeywords, and
 * createKeywordItems merges duplicate names and builds the lookup items with one shared insert
 * handler.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Literal keywords offered in expression and embedded-expression positions; public so other code
   * can reuse the same three names.
   */
  public static final String[] TYPE_LITERAL_VALUES = {"true", "false", "null"};

  protected void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, @NotNull final CompletionResultSet result) {
    final PsiFile posFile = parameters.getPosition().getContainingFile();
    // The caret position belongs to the completion copy of the file, so the original file is the
    // one tested for being an expression code fragment.
    final PsiFile file = posFile.getOriginalFile();
    // Fragment variants may be any objects, hence the wildcard list; anything that is not a
    // LookupItem is later turned into an element from its toString.
    final List<?> topLevelVariants =
    file instanceof JSExpressionCodeFragment ?
      Arrays.asList(((JSExpressionCodeFragment)file).getTopLevelVariants(parameters.getPosition())) :
      Arrays.asList(getDefaultKeywordVariants(parameters.getPosition()));

    List<LookupElement> elementsToComplete = new ArrayList<>(topLevelVariants.size());
    for (Object o : topLevelVariants) {
      // Existing lookup items are made bold in place and kept, so their priority and handlers
      // survive; plain values become new bold elements.
      elementsToComplete.add(o instanceof LookupItem ?
                             (((LookupItem)o).setBold()) :
                             LookupElementBuilder.create(o.toString()).bold());
    }
    result.addAllElements(elementsToComplete);
  }

  @NotNull
  public static LookupElement[] getDefaultKeywordVariants(@NotNull PsiElement context) {
    // May hold the same name several times with different priorities; createKeywordItems resolves
    // the duplicates.
    List<Trinity<String,Integer,Boolean>> keywords = new ArrayList<Trinity<String,Integer,Boolean>>();
    final JSInsertHandler jsInsertHandler = new JSInsertHandler();
    final JSCompletionKeywordsContributor contributor = JSDialectSpecificHandlersFactory.forElement(context).
      newCompletionKeywordsContributor();

    // Routes the contributor's keywords into the same list as the generic ones, so they are merged
    // and ranked together.
    KeywordCompletionConsumer jsKeywordCompletionConsumer = new KeywordCompletionConsumer() {
      @Override
      public void consume(int priority, boolean spaceRequired, String... names) {
        appendKeywords(keywords, priority, spaceRequired, names);
      }
    };

    // A false result means the dialect has decided the whole answer, so only the keywords it
    // appended so far are returned.
    if (!contributor.process(jsKeywordCompletionConsumer, context)) {
      return createKeywordItems(keywords, jsInsertHandler);
    }

    final PsiElement contextParent = context.getParent();
    // Positions where no keyword fits: break/continue labels, literals and string tokens, declared
    // names, object properties, XML attributes, comments, attributes, and references that resolve
    // to themselves.
    if (contextParent instanceof JSBreakStatement || contextParent instanceof JSContinueStatement ||
        contextParent instanceof JSLiteralExpression || contextParent instanceof JSParameter ||
        contextParent instanceof JSProperty || contextParent instanceof JSVariable ||
        contextParent instanceof XmlAttribute ||
        contextParent instanceof XmlAttributeValue ||
        JSTokenTypes.STRING_LITERALS.contains(context.getNode().getElementType()) ||
        PsiTreeUtil.getNonStrictParentOfType(context, PsiComment.class) != null ||
        PsiTreeUtil.getNonStrictParentOfType(context, JSAttribute.class) != null ||
        (contextParent instanceof JSReferenceExpression && JSResolveUtil.isSelfReference(contextParent))
       ) {
      return LookupElement.EMPTY_ARRAY;
    }

    // The caret is the first child of a case clause once errors and whitespace are skipped, i.e.
    // where a new label starts, so only case (with a space) and default are offered, both at the
    // top priority 101.
    if (contextParent instanceof JSCaseClause && JSPsiTreeUtil.getChildExcludingTypes(contextParent, PsiErrorElement.class, PsiWhiteSpace.class) == context) {
      appendKeywords(keywords, 101, true, "case"); //NON-NLS
      appendKeywords(keywords, 101, false, "default"); //NON-NLS
      return createKeywordItems(keywords, jsInsertHandler);
    }

    // Style settings are read once here and decide below whether a keyword gets a trailing space
    // on insertion.
    final boolean spaceBeforeFunctionMethodLeftParenth =
      JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH;
    final CommonCodeStyleSettings commonCodeStyle = JSCodeStyleSettings.getCommonSettings(context);
    final PsiElement parent = contextParent.getParent();

    if (contextParent instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)contextParent).getQualifier();
      // A qualified name such as a.b, or any text holding a dot or colon, is a member access, not
      // a place for keywords.
      if (qualifier != null || contextParent.textContains('.') || contextParent.textContains(':')) {
        return LookupElement.EMPTY_ARRAY;
      }

      // After new only function makes sense, at priority 6.
      if (parent instanceof JSNewExpression) {
        appendKeywords(keywords, 6, spaceBeforeFunctionMethodLeftParenth, "function"); //NON-NLS
        return createKeywordItems(keywords, jsInsertHandler);
      }
      else if (parent instanceof JSDoWhileStatement) {
        // The reference sits inside a do-while statement, so while is offered at priority 101.
        appendKeywords(keywords, 101, commonCodeStyle.SPACE_BEFORE_WHILE_PARENTHESES, "while"); //NON-NLS
        return createKeywordItems(keywords, jsInsertHandler);
      }
      else if (parent instanceof JSStatement) {
        // The statement just before the caret's statement decides which continuation keywords are
        // offered; for example, after an if statement else is added at 101.
        final JSStatement prevSibling = PsiTreeUtil.getPrevSiblingOfType(parent, JSStatement.class);

        if (prevSibling instanceof JSIfStatement) {
          appendKeywords(keywords, 101, commonCodeStyle.SPACE_BEFORE_ELSE_LBRACE, "else"); //NON-NLS
        } else if (prevSibling  instanceof JSTryStatement) {
          appendKeywords(keywords, 101, commonCodeStyle.SPACE_BEFORE_CATCH_PARENTHESES, "catch"); //NON-NLS
          appendKeywords(keywords, 101, commonCodeStyle.SPACE_BEFORE_FINALLY_LBRACE, "finally"); //NON-NLS
        }

        // When the expression statement directly follows an else token, if is offered so that else
        // if can be typed.
        if (parent instanceof JSExpressionStatement) {
          final PsiElement prev = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(parent);
          if (prev != null && prev.getNode().getElementType() == JSTokenTypes.ELSE_KEYWORD) {
            appendKeywords(keywords, 101, commonCodeStyle.SPACE_BEFORE_IF_PARENTHESES, "if"); //NON-NLS
          }
        }
        // statement position: continue with the general keyword list below
      }
      else if (parent instanceof JSProperty && ((JSProperty)parent).getNameIdentifier() == contextParent) {
        // The caret is the name of an object property, where keywords are not offered.
        return LookupElement.EMPTY_ARRAY;
      }
      else {
        // Expression position. Worked cases: in x == | eqPriority is true and the other flag
        // false, so base priority is 6 and function and new are skipped; in f(|) the argument-list
        // flag makes it 6 with both kept; in a + | both flags are false, giving 3 with all kept.
        final boolean eqPriority =
          (parent instanceof JSBinaryExpression && JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)parent).getOperationSign()));
        boolean hasNoHigerPriorityThanNotEqualOperation =
          parent instanceof JSArgumentList ||
          (parent instanceof JSBinaryExpression && ((JSBinaryExpression)parent).getOperationSign() == JSTokenTypes.EQ);

        int basePriority;
        // The assignment inside the call sets basePriority for the later keywords: 3 when neither
        // flag holds, else 6.
        appendKeywords(keywords, (basePriority = !eqPriority && !hasNoHigerPriorityThanNotEqualOperation ? 3 : 6), false, TYPE_LITERAL_VALUES);
        appendKeywords(keywords, basePriority, false, "this"); //NON-NLS

        if (hasNoHigerPriorityThanNotEqualOperation || !eqPriority) {
          appendKeywords(keywords, basePriority, spaceBeforeFunctionMethodLeftParenth, "function"); //NON-NLS
        }
        appendKeywords(keywords, basePriority, true, "typeof"); //NON-NLS

        if (hasNoHigerPriorityThanNotEqualOperation || !eqPriority) {
          appendKeywords(keywords, basePriority, true, "new"); //NON-NLS
        }
        return createKeywordItems(keywords, jsInsertHandler);
      }
    }

    // Embedded expressions get only literal values plus int and uint, at priority 6.
    if (parent instanceof JSEmbeddedContent) {
      ASTNode node = parent.getNode();
      if (node != null && node.getElementType() == JSElementTypes.EMBEDDED_EXPRESSION) {
        appendKeywords(keywords, 6, false , TYPE_LITERAL_VALUES);
        appendKeywords(keywords, 6, false, "int", "uint"); // NON-NLS
        return createKeywordItems(keywords, jsInsertHandler);
      }
    }

    ArrayList<String> noSpaceKeywords = new ArrayList<String>(30);
    ContainerUtil.addAll(noSpaceKeywords, KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE);

    // Each structural keyword in the lines below goes to the space-required list only when its
    // style setting asks for a space; for example, with SPACE_BEFORE_IF_PARENTHESES on, if is
    // inserted with a trailing space. each follows the for setting.
    ArrayList<String> spaceRequiredKeywords = new ArrayList<String>(20);
    ContainerUtil.addAll(spaceRequiredKeywords, KEYWORDS_REQUIRE_SPACE);

    (commonCodeStyle.SPACE_BEFORE_WHILE_PARENTHESES ? spaceRequiredKeywords : noSpaceKeywords ).add("while");
    (commonCodeStyle.SPACE_BEFORE_DO_LBRACE ? spaceRequiredKeywords : noSpaceKeywords ).add("do");
    (commonCodeStyle.SPACE_BEFORE_ELSE_LBRACE ? spaceRequiredKeywords : noSpaceKeywords ).add("else");
    (commonCodeStyle.SPACE_BEFORE_FOR_PARENTHESES ? spaceRequiredKeywords : noSpaceKeywords ).add("each");
    (commonCodeStyle.SPACE_BEFORE_FINALLY_LBRACE ? spaceRequiredKeywords : noSpaceKeywords ).add("finally");
    (commonCodeStyle.SPACE_BEFORE_FOR_PARENTHESES ? spaceRequiredKeywords : noSpaceKeywords ).add("for");
    (spaceBeforeFunctionMethodLeftParenth ? spaceRequiredKeywords : noSpaceKeywords ).add("function");
    (commonCodeStyle.SPACE_BEFORE_IF_PARENTHESES ? spaceRequiredKeywords : noSpaceKeywords ).add("if");
    (commonCodeStyle.SPACE_BEFORE_TRY_LBRACE ? spaceRequiredKeywords : noSpaceKeywords).add("try");
    (commonCodeStyle.SPACE_BEFORE_CATCH_PARENTHESES? spaceRequiredKeywords : noSpaceKeywords).add("catch");
    (commonCodeStyle.SPACE_BEFORE_SWITCH_PARENTHESES ? spaceRequiredKeywords : noSpaceKeywords ).add("switch");

    // The general list sits at priority 3, so a copy of the same keyword added earlier at 101,
    // such as else, keeps its higher rank when merged.
    appendKeywords(keywords, 3, false, ArrayUtil.toStringArray(noSpaceKeywords));
    appendKeywords(keywords, 3, true, ArrayUtil.toStringArray(spaceRequiredKeywords));

    // Dialect keywords come last; the merge still keeps the highest priority for each name
    // whatever the order.
    contributor.appendSpecificKeywords(jsKeywordCompletionConsumer);
    return createKeywordItems(keywords, jsInsertHandler);
  }

  /**
   * Adds one triple per name without checking for duplicates; an empty names array adds nothing.
   */
  public static void appendKeywords(List<Trinity<String,Integer,Boolean>> keywords, int priority, boolean spaceRequired, String... names) {
    for(String name:names) {
      keywords.add(Trinity.create(name, priority, spaceRequired));
    }
  }

  /**
   * Keywords that may be followed by something other than a space (a semicolon, dot or
   * parenthesis), so no space is forced.
   */
  private static final String[] KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE = "true,false,null,break,continue,default,return,this".split(",");
  /**
   * Keywords always followed by an operand or name, so a space is always added.
   */
  private static final String[] KEYWORDS_REQUIRE_SPACE = "case,const,delete,in,instanceof,new,throw,typeof,var,void,with".split(",");

  /**
   * Builds one lookup item per distinct name from the collected triples.
   */
  private static LookupElement[] createKeywordItems(List<Trinity<String,Integer,Boolean>> keywords, @NotNull final JSInsertHandler handler) {
    Map<String,Pair<Integer,Boolean>> keywordsMap = new THashMap<String,Pair<Integer,Boolean>>();
    for(Trinity<String,Integer, Boolean> p:keywords) {
      Pair<Integer,Boolean> oldKeyword;

      if ((oldKeyword = keywordsMap.get(p.first)) != null) {
        // An entry is replaced only by a strictly higher priority; on a tie the first triple, with
        // its space flag, stays.
        if (oldKeyword.first >= p.second) continue;
      }

      keywordsMap.put(p.first, Pair.create(p.second, p.third));
    }

    // The array follows hash map iteration order, not insertion order; ranking comes from the
    // priority set on each item.
    final LookupItem[] lookupItems = new LookupItem[keywordsMap.size()];
    int i = 0;
    for (Map.Entry<String, Pair<Integer, Boolean>> entry : keywordsMap.entrySet()) {
      String option = entry.getKey();
      LookupItem<String> item = new LookupItem<String>(option, option).setPriority(entry.getValue().first);
      // TailType.SPACE adds a space after the keyword when the item is accepted.
      if (entry.getValue().second) item = item.setTailType(TailType.SPACE);
      // The same handler instance is shared by every item built in this call.
      item.setInsertHandler(handler);
      lookupItems[i++] = item;
    }
    return lookupItems;
  }
}
