/*
 * Decides whether a JavaScript expression can become an ES6 template string and builds the
 * template text. The expression is wrapped in a lazily expanded tree of units: finding a unit's
 * children also sets flags on that unit for its own kind of node (string literal, other literal,
 * reference-like expression, conditional, non-plus operator, unsupported node). The intended call
 * order is process first, then isValid or isValidForIntention, then convert. process merges every
 * unit's flags into its parent, and convert walks the same cached tree to write literal pieces as
 * text and everything else as ${...} placeholders.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBTreeTraverser;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ES6ConvertToTemplateStringHelper {
  /**
   * Root of the unit tree; its merged flags describe the whole expression once process has run.
   */
  private final @NotNull Unit myMain;
  /**
   * Expression kinds that may appear inside a placeholder; any other non-literal node sets the
   * unsupported flag and makes both validity checks fail.
   */
  private static final Set<Class<? extends JSExpression>> ACCEPTED_EXPRESSIONS = ContainerUtil.set(JSCallExpression.class,
                                                                                                   JSReferenceExpression.class,
                                                                                                   JSPostfixExpression.class,
                                                                                                   JSPrefixExpression.class,
                                                                                                   JSIndexedPropertyAccessExpression.class);


  public ES6ConvertToTemplateStringHelper(@NotNull JSExpression expression) {
    myMain = new Unit(expression);
  }

  /**
   * Post-order lets each child finish merging its own subtree before its parent reads it. The root
   * ends up holding a summary of the whole expression.
   */
  public void process() {
    ContainerUtil.process(traverser().postOrderDfsTraversal(), unit -> {
      for (Unit child : unit.getChildren()) {
        unit.myAttributes.mergeChild(child.myAttributes);
      }
      return true;
    });
  }

  private @NotNull JBTreeTraverser<Unit> traverser() {
    return (JBTreeTraverser<Unit>)new JBTreeTraverser<>(Unit::getChildren).withRoot(myMain);
  }

  /**
   * True when plus-only concatenation mixes at least one string literal with a reference or a
   * non-string literal, e.g. "Hi " + name.
   */
  public boolean isValid() {
    return !myMain.myAttributes.myNotPlusSign && !myMain.myAttributes.myWrong
           && myMain.myAttributes.myStringLiteral && (myMain.myAttributes.myReference || myMain.myAttributes.myNonStringLiteral);
  }

  /**
   * True when the expression has string literals and no references or other literals, e.g. "a" +
   * ("b" + "c").
   */
  public boolean isValidForIntention() {
    return !myMain.myAttributes.myNotPlusSign && !myMain.myAttributes.myWrong
           && myMain.myAttributes.myStringLiteral && !myMain.myAttributes.myReference && !myMain.myAttributes.myNonStringLiteral;
  }

  /**
   * Example: "Hello " + name + "!" has no placeholder at the two plus nodes, appends the two
   * string leaves as text and writes name as ${name}. The result is roughly `Hello ${name}!`.
   */
  public String convert() {
    StringBuilder sb = new StringBuilder("`");
    ContainerUtil.process(traverser().preOrderDfsTraversal(), unit -> {
      // A unit with no foreign operator, not a conditional, and holding literals stays as text:
      // only its leaves are written, and inner nodes just let the walk descend.
      if (!unit.myAttributes.myNotPlusSign && !unit.myAttributes.myBinaryContents &&
          (unit.myAttributes.myStringLiteral || unit.myAttributes.myNonStringLiteral)) {
        if (unit.getChildren().isEmpty()) {
          sb.append(JSStringConcatenationToES6TemplateHelper.unquoteUnescapeEscape(unit.myElement));
        }
      }
      else {
        // Later getChildren calls now return an empty list, so the subtree already written as one
        // placeholder is not walked again.
        unit.mySkipChildren = true;
        PsiElement element = unit.myElement instanceof JSParenthesizedExpression ?
                             ((JSParenthesizedExpression)unit.myElement).getInnerExpression() : unit.myElement;
        String text = JSStringConcatenationToES6TemplateHelper.unquoteUnescapeEscape(element);
        // Blank text adds no ${} at all.
        if (!StringUtil.isEmptyOrSpaces(text)) {
          sb.append("${").append(text).append("}");
        }
      }
      return true;
    });
    sb.append("`");
    return sb.toString();
  }

  private static class Attributes {
    private boolean myStringLiteral;
    private boolean myReference;
    private boolean myNonStringLiteral;
    private boolean myWrong;
    private boolean myNotPlusSign;
    private boolean myBinaryContents;

    /**
     * Flags only ever switch on. A child's non-plus flag reaches the parent only if that child
     * holds a string literal. So in "a" + (b - c), the minus stays inside (b - c), which then
     * becomes a single placeholder.
     */
    public void mergeChild(@NotNull Attributes child) {
      myWrong |= child.myWrong;
      myStringLiteral |= child.myStringLiteral;
      myReference |= child.myReference;
      myNonStringLiteral |= child.myNonStringLiteral;
      myBinaryContents |= myBinaryContents;
      if (child.myStringLiteral) {
        myNotPlusSign |= child.myNotPlusSign;
      }
    }
  }

  private static class Unit {
    private final PsiElement myElement;
    private final Attributes myAttributes;
    private List<Unit> myChildren;
    private boolean mySkipChildren;

    public Unit(PsiElement element) {
      myElement = element;
      myAttributes = new Attributes();
    }

    /**
     * Children are computed once and cached. The first call also sets this unit's own flags, so
     * flags are only complete after the unit has been expanded.
     */
    public List<Unit> getChildren() {
      if (mySkipChildren) {
        return Collections.emptyList();
      }
      if (myChildren == null) {
        myChildren = findChildren();
      }
      return myChildren;
    }

    private @NotNull List<Unit> findChildren() {
      List<JSExpression> list = Collections.emptyList();
      if (myElement instanceof JSBinaryExpression) {
        JSBinaryExpression binary = (JSBinaryExpression)myElement;
        if (binary.getOperationSign() != JSTokenTypes.PLUS) {
          myAttributes.myNotPlusSign = true;
        }
        // A missing operand is dropped rather than wrapped.
        list = ContainerUtil.filter(ContainerUtil.list(binary.getLOperand(), binary.getROperand()),
                                    expression -> expression != null);
      }
      else if (myElement instanceof JSParenthesizedExpression) {
        JSExpression innerExpression = ((JSParenthesizedExpression)myElement).getInnerExpression();
        if (innerExpression != null) {
          list = ContainerUtil.list(innerExpression);
        }
      }
      else if (myElement instanceof JSConditionalExpression) {
        // A conditional is always written whole as one placeholder; only its two branches are
        // scanned for flags, not its condition.
        myAttributes.myBinaryContents = true;
        JSConditionalExpression conditional = (JSConditionalExpression)myElement;
        list = ContainerUtil.filter(ContainerUtil.list(conditional.getThen(), conditional.getElse()), expression -> expression != null);
      }
      else if (!(myElement instanceof JSLiteralExpression)) {
        Class<? extends PsiElement> elementClass = myElement.getClass();
        boolean found = false;
        for (Class<? extends JSExpression> aClass : ACCEPTED_EXPRESSIONS) {
          // Subclasses count, so an implementation class of a listed interface matches.
          if (aClass.isAssignableFrom(elementClass)) {
            found = true;
            myAttributes.myReference = true;
            break;
          }
        }
        if (!found) {
          myAttributes.myWrong = true;
        }
      }
      else if (((JSLiteralExpression)myElement).isQuotedLiteral()) {
        myAttributes.myStringLiteral = true;
      }
      else {
        myAttributes.myNonStringLiteral = true;
      }
      return ContainerUtil.map(list, expression -> new Unit(expression));
    }
  }
}
