/*
 * Offers and performs the rewrite of a '+' string chain, or of a single quoted string, into an ES6
 * template literal in ES6 or TypeScript code. isAvailable and invoke share one search,
 * findSuitableExpression. It collects every binary expression enclosing the element, tries them
 * from the outermost inward, and falls back to the lone literal. Each try walks the chain with an
 * ExpressionIterator. The plain iterator only checks, while the one made by TemplateAssembler also
 * writes the template text in source order and replaces the chain. Parenthesized parts and
 * string-free '+' parts are probed with nested, non-top-level iterators that edit nothing.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts a '+' chain such as "Hello, " + name + "!" into `Hello, ${name}!`. On a lone string
 * literal it swaps the quotes for backticks, its text written as in a chain.
 */
public class JSStringConcatenationToES6TemplateIntention extends JavaScriptIntention {
  /**
   * Operand kinds that each become one ${...} placeholder. Matching uses isAssignableFrom, so any
   * subtype of these counts. An operand of another kind, apart from literals, parentheses and
   * binaries, sets myWrong and stops the conversion.
   */
  private static final Set<Class<? extends JSExpression>> ACCEPTED_EXPRESSIONS = new HashSet<>();

  static {
    ACCEPTED_EXPRESSIONS.add(JSCallExpression.class);
    ACCEPTED_EXPRESSIONS.add(JSReferenceExpression.class);
    ACCEPTED_EXPRESSIONS.add(JSPostfixExpression.class);
    ACCEPTED_EXPRESSIONS.add(JSPrefixExpression.class);
    ACCEPTED_EXPRESSIONS.add(JSIndexedPropertyAccessExpression.class);

  }

  /**
   * Matches a binary expression whatever its operator; the '+' check is left to the iterator.
   */
  private static final Condition<PsiElement> BINARY_EXPRESSION_PREDICATE = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement expression) {
      return expression instanceof JSBinaryExpression;
    }
  };

  public JSStringConcatenationToES6TemplateIntention() {
    setText(JSBundle.message("js.replace.string.concatenation.with.es6.template"));
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    // Template literals exist only from ES6 on, so other dialects get no offer.
    if (!(DialectDetector.isES6Dialect(element) || DialectDetector.isTypeScript(element))) return false;
    // Outside a JS file the element must sit in embedded JS content; with strict false,
    // getParentOfType also accepts the element itself.
    if (!(element.getContainingFile() instanceof JSFile) && PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class, false) == null) return false;

    // A dry run: the plain iterator and its forQuotedLiteral only report whether a conversion
    // would succeed, and they change no PSI.
    return findSuitableExpression(element, new Factory<ExpressionIterator>() {
      @Override
      public ExpressionIterator create() {
        return new ExpressionIterator(true);
      }
    });
  }

  /**
   * Strips the quotes and drops backslashes before ' or ", which need no escaping inside
   * backticks. Other escapes are kept as written, so 'it\'s\n' becomes it's\n. A "${" of the text
   * stays text in the template: '${x}' becomes $\{x}. A template keeps its own text between its backquotes.
   */
  private static String unquoteUnescape(@NotNull PsiElement psiElement) {
    final String text = psiElement.getText();
    final boolean template = psiElement instanceof JSStringTemplateExpression;
    // A template loses only its backquotes; StringUtil.unquoteString removes the matching ' or "
    // pair.
    final String unquoted = template ? text.substring(1, text.length() - 1) : StringUtil.unquoteString(text);
    final StringBuilder sb = new StringBuilder();
    boolean wasBackSlash = false;

    for (int i = 0; i < unquoted.length(); i++) {
      final char ch = unquoted.charAt(i);
      if (!wasBackSlash) {
        if ('\\' == ch) {
          // The backslash is held back until the next character decides whether it is kept.
          wasBackSlash = true;
        }
        else {
          // A backquote inside a quoted string would end the template, so it gets a backslash.
          if ('`' == ch && !template) sb.append('\\');
          sb.append(ch);
          if ('$' == ch && !template && i + 1 < unquoted.length() && '{' == unquoted.charAt(i + 1)) sb.append('\\');
        }
      }
      else {
        if ('"' != ch && '\'' != ch) {
          sb.append('\\');
        }
        sb.append(ch);
        wasBackSlash = false;
      }
    }
    return sb.toString();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Runs the same search as isAvailable, but each iterator comes from a top-level
    // TemplateAssembler, so the first chain that passes is rewritten in place.
    findSuitableExpression(element, new TemplateAssembler(project, true));
  }

  private static boolean findSuitableExpression(@NotNull final PsiElement element, @NotNull Factory<ExpressionIterator> factory) {
    List<JSBinaryExpression> expressions = findExpressionsList(element);
    if (expressions == null) {
      // If the element lies in an injected fragment with no binary around it, the search climbs
      // from its host instead.
      final PsiLanguageInjectionHost injectionHost = InjectedLanguageUtil.findInjectionHost(element);
      if (injectionHost != null) {
        expressions = findExpressionsList(injectionHost);
      }
      if (expressions == null) {
        return tryLiteralVariant(element, factory);
      }
    }
    // The list arrives innermost first and is reversed so the widest chain is tried first. For a +
    // "x" + b, parsed as (a + "x") + b with the element on "x", the whole chain is tried before a
    // + "x".
    Collections.reverse(expressions);

    for (JSBinaryExpression expression : expressions) {
      // A fresh iterator per try, since an iterator's flags and queue are never reset; a failed
      // try moves on to a narrower chain.
      ExpressionIterator expressionIterator = factory.create();
      if (!expressionIterator.iterateBinaryExpression(expression)) continue;
      return true;
    }
    // No chain passed, so the element itself may still be a lone string.
    return tryLiteralVariant(element, factory);
  }

  private static boolean tryLiteralVariant(@NotNull final PsiElement element, @NotNull Factory<ExpressionIterator> factory) {
    // Accepts either the literal expression or its string token child, and passes on whichever it
    // got.
    if (element instanceof JSLiteralExpression && ((JSLiteralExpression)element).isQuotedLiteral()) {
      return  factory.create().forQuotedLiteral(element);
    }
    else if(element instanceof LeafPsiElement && ((LeafPsiElement)element).getElementType() == JSTokenTypes.STRING_LITERAL && element.getParent() instanceof JSLiteralExpression) {
      return  factory.create().forQuotedLiteral(element);
    }
    return false;
  }

  @Nullable
  private static List<JSBinaryExpression> findExpressionsList(@NotNull final PsiElement element) {
    List<JSBinaryExpression> expressions = new ArrayList<>();
    PsiElement parent = element;
    JSBinaryExpression parentBinaryExpr = null;
    while (true) {
      // On the first pass the search starts at the element itself, since findFirstParent tests its
      // start element. Later passes start above the last binary found, so none is added twice.
      final PsiElement parentExpr = parentBinaryExpr == null ? parent : parent.getParent();
      parentBinaryExpr = (JSBinaryExpression)PsiTreeUtil.findFirstParent(parentExpr, BINARY_EXPRESSION_PREDICATE);
      if (parentBinaryExpr != null) {
        parent = parentBinaryExpr;
        expressions.add(parentBinaryExpr);
      }
      else break;
    }
    // Null, not an empty list, signals that no binary encloses the element.
    return expressions.isEmpty() ? null : expressions;
  }

  /**
   * Walks one binary chain, using myQueue as a stack, and classes each operand as a literal, a
   * placeholder or unsupported. myWrong aborts the walk, and success needs at least one quoted
   * literal. Subclasses hook onLeafElement, onParenthesizedExpression and onMatch to build output;
   * each walk needs a new instance.
   */
  private static class ExpressionIterator {
    protected boolean myFoundQuotedLiteral;
    protected boolean myReferenceFound;
    protected boolean myWrong;
    protected final ArrayDeque<JSExpression>  myQueue;
    /**
     * When true, any operator other than '+' met during the walk fails it; nested walks pass false
     * so they can look inside parts such as b * c.
     */
    private final boolean myIsTopLevel;

    public ExpressionIterator(boolean isTopLevel) {
      myIsTopLevel = isTopLevel;
      myQueue = new ArrayDeque<>();
    }

    public boolean forQuotedLiteral(@NotNull PsiElement quotedLiteral) {
      // The base version only confirms that a lone quoted literal can be converted.
      return true;
    }

    public boolean iterateBinaryExpression(JSExpression expression) {
      if (expression == null) {
        return false;
      }

      myQueue.add(expression);

      while (!myQueue.isEmpty()) {
        // Left operands are settled before right ones, so leaves reach onLeafElement in source
        // order. For "Hello, " + name + "!", the left part "Hello, " + name holds a string, so it
        // is no leaf. "!" and then that part are pushed to the front; the part yields Hello, and
        // ${name}, and "!" follows.
        final JSExpression element = myQueue.removeFirst();
        if (element instanceof JSBinaryExpression) {
          final JSBinaryExpression element1 = (JSBinaryExpression)element;
          if (myIsTopLevel && element1.getOperationSign() != JSTokenTypes.PLUS) {
            return false;
          }
          if (!checkOperand(element1.getLOperand())) {
            // False without myWrong means a part to open up: a binary holding a string,
            // parentheses holding one, or a null operand, which addToQueue ignores.
            if (myWrong) return false;
            // Right goes in first and left second, since addFirst puts left in front. The right
            // operand stays wrapped here and is unwrapped only if it fails again when popped.
            addToQueue(element1.getROperand(), false);
            addToQueue(element1.getLOperand(), true);
            continue;
          }
          if (!checkOperand(element1.getROperand())) {
            if (myWrong) return false;
            addToQueue(element1.getROperand(), true);
          }
        }
        else if (!checkOperand(element)) {
          if (myWrong) return false;
          addToQueue(element, true);
        }
      }
      // A chain with no quoted literal, such as a + b, is no string concatenation and is not
      // converted.
      final boolean result = myFoundQuotedLiteral;
      if (result) onMatch(expression);
      return result;
    }

    protected void onMatch(JSExpression leftOperand) {
    }

    /**
     * Pushes onto the front. When asked, it removes one level of parentheses so that a failed
     * parenthesized part is walked as its inner expression.
     */
    private void addToQueue(@Nullable JSExpression element, boolean unRollParenthesizes) {
      if (element == null) return;
      element = unRollParenthesizes && element instanceof JSParenthesizedExpression ? ((JSParenthesizedExpression)element).getInnerExpression() : element;
      if (element == null) return;
      myQueue.addFirst(element);
    }

    private boolean checkOperand(JSExpression operand) {
      if (operand == null) return false;
      if (operand instanceof JSParenthesizedExpression) {
        return onParenthesizedExpression((JSParenthesizedExpression)operand);
      }
      else if (operand instanceof JSBinaryExpression) {
        // A part without strings, such as a + b in a + b + "px", stays one placeholder. Otherwise
        // it is not a failure: the caller expands it into its operands.
        return onBinaryWithoutString((JSBinaryExpression)operand);
      }
      else if (operand instanceof JSLiteralExpression) {
        // Other literals, such as numbers, are accepted too; their text is copied unchanged,
        // because unquoteString leaves unquoted text alone.
        if (((JSLiteralExpression)operand).isQuotedLiteral()) {
          myFoundQuotedLiteral = true;
        }
        onLeafElement(operand);
        return true;
      }
      for (Class<? extends JSExpression> clazz : ACCEPTED_EXPRESSIONS) {
        if (clazz.isAssignableFrom(operand.getClass())) {
          myReferenceFound = true;
          onLeafElement(operand);
          return true;
        }
      }
      // Any other kind of operand makes the whole chain unconvertible, and the caller returns
      // false at once.
      myWrong = true;
      return false;
    }

    private boolean onBinaryWithoutString(@NotNull JSBinaryExpression operand) {
      // A non-'+' part such as b * c is no failure here. At top level it is expanded and then
      // rejected by the operator check, while a nested walk looks inside it.
      if (operand.getOperationSign() != JSTokenTypes.PLUS) return false;
      final ExpressionIterator iterator = new ExpressionIterator(false);
      iterator.iterateBinaryExpression(operand);
      // A part with a string must be expanded. One with an unsupported operand is also handed
      // back, and expanding it later sets this iterator's myWrong.
      if (iterator.myFoundQuotedLiteral || iterator.myWrong) return false;
      myReferenceFound |= iterator.myReferenceFound;
      onLeafElement(operand);
      return true;
    }

    protected boolean onParenthesizedExpression(JSParenthesizedExpression expression) {
      // The assembler only supplies a non-top-level iterator; its text is discarded, so this probe
      // edits nothing.
      final TemplateAssembler assembler = new TemplateAssembler(expression.getProject(), false);
      final ExpressionIterator iterator = assembler.create();
      // Empty parentheses count as one accepted operand.
      if (expression.getInnerExpression() == null) return true;
      iterator.iterateBinaryExpression(expression.getInnerExpression());
      // Parentheses with no quoted literal inside stay one operand. With one inside, false makes
      // the caller unwrap and walk them.
      if (!iterator.myFoundQuotedLiteral) {
        myReferenceFound |= iterator.myReferenceFound;
        return true;
      }
      return false;
    }

    protected void onLeafElement(@NotNull PsiElement element) {
      /*empty*/
    }

    public boolean isFoundQuotedLiteral() {
      return myFoundQuotedLiteral;
    }
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    final String message = JSBundle.message("js.replace.string.concatenation.with.es6.template.name");
    return message;
  }

  private static Language getLanguage(@NotNull PsiElement element) {
    final Language dialect = DialectDetector.getLanguageDialect(element);
    return dialect != null? dialect : JavascriptLanguage.INSTANCE;
  }

  /**
   * Builds the template text in mySb while iterating. Each iterator an assembler creates starts
   * the buffer anew, so a failed wider attempt leaves nothing behind.
   */
  private static class TemplateAssembler implements Factory<ExpressionIterator> {
    /**
     * Shared with the iterator made by create, which appends each leaf to it.
     */
    private final StringBuilder  mySb;
    private final Project myProject;
    private final boolean myIsTopLevel;

    public TemplateAssembler(Project project, boolean isTopLevel) {
      myIsTopLevel = isTopLevel;
      mySb = new StringBuilder();
      myProject = project;
    }

    @Override
    public ExpressionIterator create() {
      mySb.setLength(0);
      return new ExpressionIterator(myIsTopLevel) {
        @Override
        public boolean forQuotedLiteral(@NotNull PsiElement quotedLiteral) {
          // Parses the backquoted text as a file of the element's dialect and swaps the first
          // literal of that file in for the string.
          final Language language = getLanguage(quotedLiteral);
          final PsiFile templateFile = PsiFileFactory.getInstance(myProject)
            .createFileFromText(language, "`" + unquoteUnescape(quotedLiteral) + "`");

          JSLiteralExpression templateExpression = PsiTreeUtil.findChildOfType(templateFile, JSLiteralExpression.class);
          quotedLiteral.replace(templateExpression);
          return true;
        }

        @Override
        protected void onMatch(JSExpression leftOperand) {
          // Only the top-level assembler rewrites. The nested ones used to probe parentheses leave
          // their text unused. The node replaced is the whole chain given to
          // iterateBinaryExpression.
          if (myIsTopLevel) {
            final PsiFile templateFile = PsiFileFactory.getInstance(myProject)
              .createFileFromText(getLanguage(leftOperand), "`" + mySb.toString() + "`");

            JSLiteralExpression templateExpression = PsiTreeUtil.findChildOfType(templateFile, JSLiteralExpression.class);
            leftOperand.replace(templateExpression);
          }
        }

        @Override
        protected boolean onParenthesizedExpression(JSParenthesizedExpression expression) {
          final TemplateAssembler assembler = new TemplateAssembler(myProject, false);
          final ExpressionIterator iterator = assembler.create();
          iterator.iterateBinaryExpression(expression.getInnerExpression());
          if (!iterator.myFoundQuotedLiteral) {
            // The text keeps its parentheses, so (a + b) becomes ${(a + b)}.
            mySb.append("${").append(expression.getText()).append("}");
            myReferenceFound |= iterator.myReferenceFound;
            return true;
          }
          return false;
        }

        @Override
        protected void onLeafElement(@NotNull PsiElement leaf) {
          // Quoted literals become plain template text, while placeholder operands and string-free
          // '+' parts go in whole as ${...}.
          if (leaf instanceof JSLiteralExpression) {
            mySb.append(unquoteUnescape(leaf));
          }
          if (leaf instanceof JSBinaryExpression) {
            mySb.append("${").append(leaf.getText()).append("}");
          }
          for (Class<? extends JSExpression> clazz : ACCEPTED_EXPRESSIONS) {
            if (clazz.isAssignableFrom(leaf.getClass())) {
              mySb.append("${").append(leaf.getText()).append("}");
              // Stopping at the first matching kind keeps an operand from getting two
              // placeholders.
              break;
            }
          }
        }
      };
    }
  }
}
