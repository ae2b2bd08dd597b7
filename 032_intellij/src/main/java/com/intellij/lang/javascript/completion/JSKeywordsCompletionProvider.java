/*
 * Supplies keyword completion variants for JavaScript and its dialects. addCompletions takes its
 * variants either from an expression code fragment's own top-level list or from
 * getDefaultKeywordVariants, then renders each one in bold. getDefaultKeywordVariants first lets a
 * dialect-specific contributor add keywords and possibly stop. It then inspects the parent and
 * grandparent of the caret element to return nothing, a small context-specific set, or the general
 * keyword list, taking spacing choices from code style settings. Candidates are gathered as (text,
 * priority, append-space) triples through appendKeywords, and createKeywordItems turns them into
 * prioritized lookup elements, one per keyword text.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.AddSpaceInsertHandler;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.EmptyNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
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
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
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
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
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

public class JSKeywordsCompletionProvider extends CompletionProvider<CompletionParameters>{
  /**
   * Literal keywords offered in expression contexts and embedded expressions, always without a
   * trailing space.
   */
  public final static String[] TYPE_LITERAL_VALUES = new String[]{"true", "false", "null"};

  /**
   * Keywords in the general list that are inserted without an automatic trailing space.
   */
  private final static String[] KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE = new String[]{"true","false","null", "break",
    "continue","default","return","this" };
  /**
   * Keywords in the general list that always get a trailing space, whatever the code style says.
   */
  private final static String[] KEYWORDS_REQUIRE_SPACE = new String[]{"case", "const", "delete","in","instanceof","new",
    "throw","typeof","var","void","with" };

  /**
   * Named-declaration template: a leading space, editable NAME and PARAMS, and the caret ending
   * inside the body.
   */
  private static final Template FUNCTION_TEMPLATE = new TemplateImpl("", " $NAME$($PARAMS$) {\n  $END$\n}", "");
  /**
   * Same shape without a name, started when the inserted keyword belongs to a function expression.
   */
  private static final Template FUNCTION_EXPRESSION_TEMPLATE = new TemplateImpl("", "($PARAMS$) {\n  $END$\n}", "");
  static {
    // Variables are registered in the order the user tabs through them, and reformatting after the
    // template finishes adjusts the fixed two-space body indent to the code style.
    FUNCTION_TEMPLATE.addVariable("NAME", new EmptyNode(), true);
    FUNCTION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_TEMPLATE.setToReformat(true);
    FUNCTION_EXPRESSION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_EXPRESSION_TEMPLATE.setToReformat(true);
  }

  /**
   * Runs after "function" is accepted and acts only when the token at the insertion start is the
   * function keyword. Inside a function expression it starts the parameter template, and inside a
   * function declaration in plain JavaScript it starts the name-and-parameters template. In other
   * dialects it only types a space and commits the document so the PSI matches the edited text.
   * Any other parent leaves the inserted text as is.
   */
  private static final InsertHandler<LookupElement> FUNCTION_KEYWORD_INSERT_HANDLER = new InsertHandler<LookupElement>() {
    public void handleInsert(InsertionContext context, LookupElement item) {
      final PsiFile file = context.getFile();
      final PsiElement at = file.findElementAt(context.getStartOffset());

      if (at != null && at.getNode().getElementType() == JSTokenTypes.FUNCTION_KEYWORD) {
        final PsiElement parent = at.getParent();
        Template template = null;
        if (parent instanceof JSFunctionExpression) {
          template = FUNCTION_EXPRESSION_TEMPLATE;
        } else if (parent instanceof JSFunction) {
          if (DialectDetector.isJavaScript(file)) {
            template = FUNCTION_TEMPLATE;
          } else {
            EditorModificationUtil.insertStringAtCaret(context.getEditor(), " ");
            PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
          }
        }

        if (template != null) {
          TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
        }
      }
    }
  };

  /**
   * Code fragments bring their own variant list in place of the keyword analysis. A LookupItem is
   * bolded in place, any other LookupElement is added unchanged, and any other object becomes a
   * bold element built from its toString.
   */
  protected void addCompletions(@NotNull final CompletionParameters parameters, final ProcessingContext context, @NotNull final CompletionResultSet result) {
    // Completion runs on a copy of the file, so the original file is needed to recognise an
    // expression code fragment.
    final PsiFile containingFile = parameters.getPosition().getContainingFile().getOriginalFile();

    final List items;
    if (containingFile instanceof JSExpressionCodeFragment) {
      items = ((JSExpressionCodeFragment)containingFile).getTopLevelVariants(parameters.getPosition());
    } else {
      items = Arrays.asList(getDefaultKeywordVariants(parameters.getPosition()));
    }

    final List<LookupElement> elements = new ArrayList<LookupElement>(items.size());

    for(Object o:items) {
      elements.add( o instanceof LookupItem ? ((LookupItem<?>)o).setBold() : o instanceof LookupElement ? (LookupElement)o:LookupElementBuilder.create(o.toString()).bold());
    }
    result.addAllElements(elements);
  }

  /**
   * Returns no variants where no keyword fits. Otherwise it returns a context-specific set, or the
   * general list plus whatever the dialect contributor adds, all built by createKeywordItems.
   */
  @NotNull
  public static LookupElement[] getDefaultKeywordVariants(@NotNull PsiElement context) {
    final List<Trinity<String,Integer,Boolean>> keywords = new ArrayList<Trinity<String, Integer, Boolean>>();
    final JSCompletionKeywordsContributor contributor = JSDialectSpecificHandlersFactory.forElement(context).newCompletionKeywordsContributor();
    final KeywordCompletionConsumer consumer = new KeywordCompletionConsumer() {
      @Override
      public void consume(int priority, boolean appendSpaces, String... keywordsText) {
        appendKeywords(keywords, priority, appendSpaces, keywordsText);
      }
    };

    // When the contributor's process returns false, only the keywords it has added so far are
    // returned and all built-in analysis is skipped.
    if (!contributor.process(consumer, context)) {
      return createKeywordItems(keywords);
    }
    final PsiElement parent = context.getParent();

    // Positions that take no keywords: break and continue labels, literals, parameter, property
    // and variable names, XML attributes, string tokens, comments, attributes, and self-reference
    // expressions.
    if (parent instanceof JSBreakStatement || parent instanceof JSContinueStatement ||
        parent instanceof JSLiteralExpression ||
        parent instanceof JSParameter ||
        parent instanceof JSProperty ||
        parent instanceof JSVariable ||
        parent instanceof XmlAttribute ||
        parent instanceof XmlAttributeValue ||
        JSTokenTypes.STRING_LITERALS.contains(context.getNode().getElementType()) ||
        PsiTreeUtil.getNonStrictParentOfType(context, PsiComment.class) != null ||
        PsiTreeUtil.getNonStrictParentOfType(context, JSAttribute.class) != null ||
        (parent instanceof JSReferenceExpression && JSResolveUtil.isSelfReference(parent))) {
      return LookupElement.EMPTY_ARRAY;
    }
    else if (parent instanceof JSCaseClause &&
             JSPsiTreeUtil.getChildExcludingTypes(
               parent, PsiErrorElement.class, PsiWhiteSpace.class) == context){
      // Reached when the caret element is the first child of a case clause other than error and
      // whitespace elements. Only "case" with a space and "default" without one are offered, at
      // the smart priority.
      appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "case");
      appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "default");
      return createKeywordItems(keywords);
    } else {
      final CommonCodeStyleSettings commonCodeStyleSettings = JSCodeStyleSettings.getCommonSettings(context);
      final PsiElement grandParent = parent.getParent();

      if (parent instanceof JSReferenceExpression) {
        // A qualified reference, or one whose text holds a dot or colon anywhere, gets no
        // keywords.
        if  (((JSReferenceExpression)parent).getQualifier() != null ||
             parent.textContains('.') ||
             parent.textContains(':')
            ) {
          return LookupElement.EMPTY_ARRAY;
        } else {
          // After "new" only "function" is offered, spaced according to the JavaScript-specific
          // setting for a space before the function's left parenthesis.
          if (grandParent instanceof JSNewExpression) {
            final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(context);
            appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, (boolean)jsCodeStyleSettings.SPACE_BEFORE_FUNCTION_LEFT_PARENTH, "function");
            return createKeywordItems(keywords);
          } else if (grandParent instanceof JSDoWhileStatement) {
            appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                           commonCodeStyleSettings.SPACE_BEFORE_WHILE_PARENTHESES, "while");
            return createKeywordItems(keywords);
          } else if (grandParent instanceof JSStatement) {
            // A bare reference standing as a statement gets "else" after an if statement, and
            // "catch" and "finally" after a try statement. No return follows, so control falls
            // through to the general list below. A keyword then appears twice, for example "else"
            // at 101 and at 3, and createKeywordItems keeps the priority-101 entry.
            final JSStatement prevStatement = PsiTreeUtil.getPrevSiblingOfType(grandParent, JSStatement.class);
            if (prevStatement instanceof JSIfStatement) {
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                             commonCodeStyleSettings.SPACE_BEFORE_ELSE_LBRACE, "else");
            } else if (prevStatement instanceof JSTryStatement) {
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                             commonCodeStyleSettings.SPACE_BEFORE_CATCH_PARENTHESES,"catch");
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                             commonCodeStyleSettings.SPACE_BEFORE_FINALLY_LBRACE,"finally");
            }

            if (grandParent instanceof JSExpressionStatement) {
              final PsiElement prevSibling = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(grandParent);

              // A statement that directly follows an "else" token, ignoring whitespace, is offered
              // "if".
              if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.ELSE_KEYWORD) {
                appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                               commonCodeStyleSettings.SPACE_BEFORE_IF_PARENTHESES,"if");
              }
            }
          } else if (grandParent instanceof JSProperty && ((JSProperty) grandParent).getNameIdentifier() == parent) {
            // A reference in a property's name position gets no keywords.
            return LookupElement.EMPTY_ARRAY;
          } else {
            // An equality comparison, meaning a binary expression whose sign is in
            // EQUALITY_OPERATIONS, sets smartInsertSpace. In that case "function" and "new" are
            // withheld unless canBeStatement holds, that is, unless the grandparent is an argument
            // list or an "=" expression.
            final boolean smartInsertSpace = grandParent instanceof JSBinaryExpression &&
                                             JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)grandParent).getOperationSign());
            final boolean canBeStatement = grandParent instanceof JSArgumentList ||
                                            (grandParent instanceof JSBinaryExpression &&
                                             ((JSBinaryExpression)grandParent).getOperationSign() == JSTokenTypes.EQ);
            final int importance = JSLookupPriority.KEYWORDS_PRIORITY;

            appendKeywords(keywords, importance, false, TYPE_LITERAL_VALUES);
            appendKeywords(keywords, importance, false, "this");
            if (!smartInsertSpace || canBeStatement) {
              appendKeywords(keywords, importance, (boolean)commonCodeStyleSettings.SPACE_BEFORE_METHOD_PARENTHESES, "function");
            }
            appendKeywords(keywords, importance, true, "typeof");
            if (!smartInsertSpace || canBeStatement) appendKeywords(keywords, importance, true, "new");
            // The dialect contributor may append its own expression-context keywords before the
            // items are built.
            contributor.appendExpressionContextKeywords(consumer);
            return createKeywordItems(keywords);
          }
        }
      }

      // Reached by non-reference parents and by statement-context references. Inside an embedded
      // expression, only the literals plus "int" and "uint" are offered.
      if (grandParent instanceof JSEmbeddedContent) {
        final ASTNode grandParentNode = grandParent.getNode();

        if (grandParentNode != null && grandParentNode.getElementType() == JSElementTypes.EMBEDDED_EXPRESSION) {
          appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, TYPE_LITERAL_VALUES);
          appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "int", "uint");
          return createKeywordItems(keywords);
        }
      }

      // Builds the general list. Each control keyword goes to the spaced list when the code style
      // option that matches it puts a space before its parenthesis or brace. For example, with
      // SPACE_BEFORE_IF_PARENTHESES on, "if" is inserted followed by a space. "each" follows the
      // "for" setting.
      final ArrayList<String> keywordsToAdd = new ArrayList<String>(30);

      ContainerUtil.addAll(keywordsToAdd, KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE);
      final ArrayList<String> keywordsWithSpaces = new ArrayList<String>(20);
      ContainerUtil.addAll(keywordsWithSpaces, KEYWORDS_REQUIRE_SPACE);

      (commonCodeStyleSettings.SPACE_BEFORE_WHILE_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("while");
      (commonCodeStyleSettings.SPACE_BEFORE_DO_LBRACE ? keywordsWithSpaces : keywordsToAdd).add("do");
      (commonCodeStyleSettings.SPACE_BEFORE_ELSE_LBRACE ? keywordsWithSpaces : keywordsToAdd).add("else");
      (commonCodeStyleSettings.SPACE_BEFORE_FOR_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("each");
      (commonCodeStyleSettings.SPACE_BEFORE_FINALLY_LBRACE ? keywordsWithSpaces : keywordsToAdd).add("finally");
      (commonCodeStyleSettings.SPACE_BEFORE_FOR_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("for");
      (JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH ? keywordsWithSpaces : keywordsToAdd).add("function");
      (commonCodeStyleSettings.SPACE_BEFORE_IF_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("if");
      (commonCodeStyleSettings.SPACE_BEFORE_TRY_LBRACE ? keywordsWithSpaces : keywordsToAdd).add("try");
      (commonCodeStyleSettings.SPACE_BEFORE_CATCH_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("catch");
      (commonCodeStyleSettings.SPACE_BEFORE_SWITCH_PARENTHESES ? keywordsWithSpaces : keywordsToAdd).add("switch");

      // Both lists get the lowest keyword priority, 3, so a smart-priority duplicate added earlier
      // wins in createKeywordItems.
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, ArrayUtil.toStringArray(keywordsToAdd));
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, ArrayUtil.toStringArray(keywordsWithSpaces));

      // The contributor appends dialect-specific keywords last, so they can duplicate built-in
      // ones and be settled by priority.
      contributor.appendSpecificKeywords(consumer);
      return createKeywordItems(keywords);
    }
  }

  /**
   * Appends one triple per keyword. Duplicates are allowed here and resolved in
   * createKeywordItems.
   */
  public static void appendKeywords(List<Trinity<String, Integer, Boolean>> keywords, final int priority, final boolean appendSpaces, final String... keywordsToAdd) {
    for (String keyword : keywordsToAdd) keywords.add(Trinity.create(keyword, priority, appendSpaces));
  }

  /**
   * Keeps one entry per keyword text. The highest priority wins, and at equal priority the first
   * entry added is kept because of the >= check. Result order follows hash map iteration, while
   * the attached priority drives ranking. "function" always gets the function insert handler,
   * ignoring its space flag. Other keywords get the space-adding handler when their flag is true,
   * and JSInsertHandler.DEFAULT otherwise.
   */
  private static LookupElement[] createKeywordItems(final List<Trinity<String, Integer, Boolean>> keywords) {
    final Map<String,Pair<Integer,Boolean>> keywordsMap = new THashMap<String, Pair<Integer, Boolean>>();

    for(Trinity<String,Integer,Boolean> keyword:keywords) {
      final Pair<Integer, Boolean> oldKeywordValue = keywordsMap.get(keyword.first);

      if (oldKeywordValue != null && oldKeywordValue.first >= keyword.second) continue;
      keywordsMap.put(keyword.first, Pair.create(keyword.second, keyword.third));
    }
    final LookupElement[] result = new LookupElement[keywordsMap.size()];
    int i = 0;

    for(Map.Entry<String, Pair<Integer, Boolean>> entry:keywordsMap.entrySet()) {
      final String option = entry.getKey();
      final LookupElementBuilder elementBuilder =
        LookupElementBuilder.create(option).withBoldness(true)
          .withInsertHandler(
          "function".equals(option) ?
          FUNCTION_KEYWORD_INSERT_HANDLER :
          (entry.getValue().second ? AddSpaceInsertHandler.INSTANCE : JSInsertHandler.DEFAULT)
        );
      // Higher priority values are ranked earlier in the lookup list.
      final LookupElement item = PrioritizedLookupElement.withPriority(elementBuilder,entry.getValue().first);

      result[i++] = item;
    }
    return result;
  }
}
