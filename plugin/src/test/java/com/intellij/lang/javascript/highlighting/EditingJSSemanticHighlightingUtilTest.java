package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.ResolveResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Semantic highlighting of JavaScript references: the style the highlighting util gives a reference by what it resolves to.
 */
class EditingJSSemanticHighlightingUtilTest {
  /**
   * One highlighter, built with the JavaScript dialect options, is passed to every highlight call.
   */
  private static final JSHighlighter HIGHLIGHTER = new JSHighlighter(JavascriptLanguage.DIALECT_OPTION_HOLDER);

  /** The styles the util set, in order. */
  private final List<TextAttributesKey> myKeys = new ArrayList<>();

  /**
   * Only createInfoAnnotation is overridden; the annotation it returns sends setTextAttributes
   * into myKeys, so a test can read the chosen style without a real highlighting session.
   */
  private final AnnotationHolder myHolder = new AnnotationHolder() {
    @Override
    public Annotation createInfoAnnotation(PsiElement element, String message) {
      return new Annotation() {
        @Override
        public void setTextAttributes(TextAttributesKey key) {
          myKeys.add(key);
        }
      };
    }
  };

  /** An unqualified reference in JavaScript code that resolves to the given elements (or to too many to tell). */
  private static JSReferenceExpression reference(PsiElement parent, ResolveResult... results) {
    // getNode answers with this node, so the reference's name reads as an identifier token.
    ASTNode name = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.IDENTIFIER));
    // The answers are copied into a HashMap so getParent can be added afterwards; it is added only
    // for a non-null parent. With no results, multiResolve answers an empty array, which is how an
    // unresolved reference is made.
    Map<String, Object> answers = new HashMap<>(Map.of("getNode", name, "getLanguage", JavascriptLanguage.INSTANCE, "multiResolve", results));
    if (parent != null) answers.put("getParent", parent);
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  /**
   * Each element is wrapped in its own PsiElementResolveResult, in the given order; the vote tests
   * depend on that order.
   */
  private static ResolveResult[] to(PsiElement... elements) {
    ResolveResult[] results = new ResolveResult[elements.length];
    for (int i = 0; i < elements.length; i++) results[i] = new PsiElementResolveResult(elements[i]);
    return results;
  }

  private TextAttributesKey styleOf(JSReferenceExpression reference) {
    // myKeys belongs to the test instance and is reused by every styleOf call in a test, so keys
    // from the previous reference are removed first.
    myKeys.clear();
    JSSemanticHighlightingUtil.highlight(reference, HIGHLIGHTER, myHolder);
    // A second key means the util styled one reference twice; the recorded keys become the failure
    // message.
    assertTrue(myKeys.size() <= 1, myKeys.toString());
    // null means the util set no style at all.
    return myKeys.isEmpty() ? null : myKeys.get(0);
  }

  @Test
  void aReferenceTakesTheStyleOfWhatItResolvesTo() {
    JSFunction function = TestElements.of(JSFunction.class, Map.of());
    JSFile file = TestElements.of(JSFile.class, Map.of());
    JSParameter parameter = TestElements.of(JSParameter.class, Map.of("getParent", function));
    // A local and a global differ only in whether their parent and context are a function or the
    // file.
    JSVariable local = TestElements.of(JSVariable.class, Map.of("getParent", function, "getContext", function));
    JSVariable global = TestElements.of(JSVariable.class, Map.of("getParent", file, "getContext", file));
    JSClass<?> anInterface = TestElements.of(JSClass.class, Map.of("isInterface", true));
    JSClass<?> aClass = TestElements.of(JSClass.class, Map.of());
    // This attribute list answers true for any modifier asked about, so the method counts as
    // static.
    JSAttributeList staticList = TestElements.of(JSAttributeList.class, Map.of("hasModifier", true));
    // The method's context and parent are a class, which makes it a member function rather than a
    // free one.
    JSFunction staticMethod = TestElements.of(JSFunction.class, Map.of("getAttributeList", staticList, "getContext", aClass, "getParent", aClass));

    assertSame(JSHighlighter.JS_PARAMETER, styleOf(reference(null, to(parameter))));
    assertSame(JSHighlighter.JS_LOCAL_VARIABLE, styleOf(reference(null, to(local))));
    assertSame(JSHighlighter.JS_GLOBAL_VARIABLE, styleOf(reference(null, to(global))));
    assertSame(JSHighlighter.JS_INTERFACE, styleOf(reference(null, to(anInterface))));
    assertSame(JSHighlighter.JS_CLASS, styleOf(reference(null, to(aClass))));
    assertSame(JSHighlighter.JS_STATIC_MEMBER_FUNCTION, styleOf(reference(null, to(staticMethod))));
    // an unresolved reference gets no style
    assertNull(styleOf(reference(null)));
  }

  @Test
  void severalResultsVoteAndTooManyCandidatesAreGuessedFromTheSyntax() {
    JSFunction function = TestElements.of(JSFunction.class, Map.of());
    JSFile file = TestElements.of(JSFile.class, Map.of());
    JSVariable local1 = TestElements.of(JSVariable.class, Map.of("getParent", function, "getContext", function));
    // local1 and local2 are separate objects, so they count as two results in the vote.
    JSVariable local2 = TestElements.of(JSVariable.class, Map.of("getParent", function, "getContext", function));
    JSVariable global = TestElements.of(JSVariable.class, Map.of("getParent", file, "getContext", file));
    // the style most results give wins, whichever comes first
    assertSame(JSHighlighter.JS_LOCAL_VARIABLE, styleOf(reference(null, to(global, local1, local2))));
    // on a tie the category whose name sorts first wins: "global variable" before "local variable"
    assertSame(JSHighlighter.JS_GLOBAL_VARIABLE, styleOf(reference(null, to(local1, global))));

    // too many candidates to resolve: an unqualified callee is a global function, any other unqualified name a global variable
    Map<String, Object> callAnswers = new HashMap<>();
    // The call and its callee refer to each other, so the call is built on a map that gets its
    // getMethodExpression entry only once the callee exists.
    JSCallExpression call = TestElements.of(JSCallExpression.class, callAnswers);
    JSReferenceExpression callee = reference(call, JSResolveResult.TOO_MANY_CANDIDATES);
    callAnswers.put("getMethodExpression", callee);
    assertSame(JSHighlighter.JS_GLOBAL_FUNCTION, styleOf(callee));
    // This second reference has the same parent call but is not its method expression, so it is
    // treated as a plain unqualified name.
    assertSame(JSHighlighter.JS_GLOBAL_VARIABLE, styleOf(reference(call, JSResolveResult.TOO_MANY_CANDIDATES)));
  }
}
