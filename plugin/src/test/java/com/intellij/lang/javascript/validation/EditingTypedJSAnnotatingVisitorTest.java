/*
 * Checks the rules of TypedJSAnnotatingVisitor for reference lists and for assignments, using PSI
 * elements from TestElements answer maps. Each check builds a visitor for one element with a
 * problem reporter whose inspection id is null, so its problems reach myHolder, which records them
 * as "range message". list builds a reference list at offset 20 whose resolved expressions pair
 * each member with the class it names. LazyAnswers closes the cycle between a class and its own
 * list by answering one key from an array that is filled after the list exists. The tests compare
 * the recorded strings with messages from JavaScriptBundle.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The typed languages' annotating rules of the typed base visitor: what an extends or implements list may name, a class
 * naming itself, and assignments to constants.
 */
class EditingTypedJSAnnotatingVisitorTest {
  /** Keeps every annotation made as "range message". */
  private final List<String> myMade = new ArrayList<>();
  /**
   * The holder only records; every annotation it returns is a new, empty Annotation.
   */
  private final AnnotationHolder myHolder = new AnnotationHolder() {
    @Override
    public AnnotationSession getCurrentAnnotationSession() {
      return new AnnotationSession(TestElements.of(PsiFile.class, Map.of()));
    }

    @Override
    public Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message) {
      // The range's own string form begins each entry, so the expectations build the same string
      // with new TextRange(...).
      myMade.add(range + " " + message);
      return new Annotation();
    }
  };

  /** The typed visitor for one element, reporting its own problems (not hidden by the host's empty inspection profile). */
  private TypedJSAnnotatingVisitor visitor(PsiElement element) {
    // The instance initializer runs after TypedJSAnnotatingVisitor's constructor, so the reporter
    // assigned here replaces any the constructor set and is the one used while visiting.
    return new TypedJSAnnotatingVisitor(element, myHolder) {
      {
        myProblemReporter = new JSAnnotatorProblemReporter(myHolder) {
          @Override
          protected String getAnnotatorInspectionId() {
            return null;
          }
        };
      }

      // Returning this means that whenever the visitor asks for a fresh instance it gets back the
      // same object, with the replaced reporter and holder.
      @Override
      public JSAnnotatingVisitor newInstance() {
        return this;
      }
    };
  }

  /**
   * The answers are copied so Map.of maps can be passed in; the text and range are then added, the
   * range running from start over the text's length.
   */
  private static <T extends PsiElement> T element(Class<T> type, String text, int start, Map<String, Object> answers) {
    Map<String, Object> all = new HashMap<>(answers);
    all.put("getText", text);
    all.put("getTextRange", new TextRange(start, start + text.length()));
    return TestElements.of(type, all);
  }

  private static JSClass jsClass(String name, boolean isInterface) {
    // The containing file is a JSFile; a class without one is left unchecked, as the last list
    // test shows.
    return TestElements.of(JSClass.class, Map.of("getName", name, "isInterface", isInterface,
                                                 "getContainingFile", TestElements.of(JSFile.class, Map.of())));
  }

  /** The list (at offset 20) of the class, naming the given classes: one member each, from offset 30 on, ten apart. */
  private static JSReferenceList list(JSClass owner, JSClass... named) {
    // Each pair holds one list member and the classes it resolves to, here exactly one.
    Collection<Pair<JSReferenceListMember, Collection<JSClass>>> resolved = new ArrayList<>();
    for (int i = 0; i < named.length; i++) {
      // Member i sits at 30 + 10 * i with the class name as its text, so the second member, "B",
      // covers [40, 41).
      JSExpression expression = element(JSExpression.class, named[i].getName(), 30 + 10 * i, Map.of());
      resolved.add(Pair.create(TestElements.of(JSReferenceListMember.class, Map.of("getExpression", expression)), List.of(named[i])));
    }
    // The list's text "list" at 20 covers [20, 24), the range of any error reported on the whole
    // list.
    return element(JSReferenceList.class, "list", 20, Map.of("getParent", owner, "getResolvedExpressions", resolved));
  }

  /** Answers of an element with one answer given later (a class and its own list name each other). */
  private static final class LazyAnswers extends HashMap<String, Object> {
    private final String myKey;
    /**
     * A one-element array rather than a value, so that a value stored in it after the class is
     * built is still seen.
     */
    private final Object[] myLater;

    LazyAnswers(Map<String, Object> answers, String key, Object[] later) {
      super(answers);
      myKey = key;
      myLater = later;
    }

    @Override
    public boolean containsKey(Object key) {
      // The key counts as present even before the array is filled, so the element answers from it
      // and not by its defaults.
      return myKey.equals(key) || super.containsKey(key);
    }

    @Override
    public Object get(Object key) {
      // The array is read at each call, so the answer is null until the list is stored, and the
      // list afterwards.
      return myKey.equals(key) ? myLater[0] : super.get(key);
    }
  }

  private void check(JSReferenceList list) {
    // The visitor is built for the list it then visits.
    visitor(list).visitJSReferenceList(list);
  }

  @Test
  void anImplementsListOfAnInterfaceIsOneErrorAndItsMembersAreNotChecked() {
    JSReferenceList[] holder = new JSReferenceList[1];
    Map<String, Object> answers = new HashMap<>(Map.of("getName", "I", "isInterface", true,
                                                       "getContainingFile", TestElements.of(JSFile.class, Map.of())));
    JSClass owner = TestElements.of(JSClass.class, new LazyAnswers(answers, "getImplementsList", holder));
    holder[0] = list(owner, jsClass("C", false));
    check(holder[0]);
    // One error covers the whole list, [20, 24); the member C is not checked, although C is a
    // class and not an interface.
    assertEquals(List.of(new TextRange(20, 24) + " " +
                         JavaScriptBundle.message("javascript.validation.message.implements.for.interface.not.allowed")), myMade);
  }

  @Test
  void aClassImplementsOnlyInterfacesAndExtendsOnlyClassesAndNamingItselfIsCircular() {
    // class A implements I, B: the class B is no interface
    JSReferenceList[] implemented = new JSReferenceList[1];
    // A, a class, answers getImplementsList with the list filled in below.
    JSClass a = TestElements.of(JSClass.class, new LazyAnswers(new HashMap<>(Map.of("getName", "A", "isInterface", false,
      "getContainingFile", TestElements.of(JSFile.class, Map.of()))), "getImplementsList", implemented));
    implemented[0] = list(a, jsClass("I", true), jsClass("B", false));
    check(implemented[0]);
    assertEquals(List.of(new TextRange(40, 41) + " " + JavaScriptBundle.message("javascript.validation.message.interface.name.expected.here")),
                 myMade);

    // class D extends D: a class, but itself
    myMade.clear();
    JSReferenceList[] extended = new JSReferenceList[1];
    JSClass d = TestElements.of(JSClass.class, new LazyAnswers(new HashMap<>(Map.of("getName", "D", "isInterface", false,
      "getContainingFile", TestElements.of(JSFile.class, Map.of()))), "getExtendsList", extended));
    // D's extends list names D itself: a class, so no wrong-kind error, but its only member at 30
    // is reported on [30, 31).
    extended[0] = list(d, d);
    check(extended[0]);
    assertEquals(List.of(new TextRange(30, 31) + " " + JavaScriptBundle.message("javascript.validation.message.circular.dependency")),
                 myMade);
  }

  @Test
  void aListOfAClassOutsideAJavaScriptFileIsLeftAlone() {
    JSReferenceList[] implemented = new JSReferenceList[1];
    // No getContainingFile answer is given, so the class is not in a JavaScript file.
    JSClass owner = TestElements.of(JSClass.class, new LazyAnswers(new HashMap<>(Map.of("getName", "M", "isInterface", false)),
                                                                   "getImplementsList", implemented));
    implemented[0] = list(owner, jsClass("B", false));
    check(implemented[0]);
    // Nothing is reported, although B is no interface.
    assertEquals(List.of(), myMade);
  }

  @Test
  void assigningAConstantIsAnErrorOnItsNameAndAPlainVariableIsNot() {
    // myMade is not cleared between the two passes, so a single entry proves that only the
    // constant is reported.
    for (boolean isConst : new boolean[]{true, false}) {
      JSVariable variable = TestElements.of(JSVariable.class, Map.of("isConst", isConst));
      // The name element "x" at 0 covers [0, 1), the range the error is expected on.
      PsiElement name = element(PsiElement.class, "x", 0, Map.of());
      JSReferenceExpression reference = element(JSReferenceExpression.class, "x", 0,
                                                Map.of("resolve", variable, "getReferenceNameElement", name));
      // The left operand is a definition expression, and the rule reaches the reference through
      // its getExpression.
      JSDefinitionExpression definition = TestElements.of(JSDefinitionExpression.class, Map.of("getExpression", reference));
      JSAssignmentExpression assignment = TestElements.of(JSAssignmentExpression.class, Map.of("getLOperand", definition));
      visitor(assignment).visitJSAssignmentExpression(assignment);
    }
    assertEquals(List.of(new TextRange(0, 1) + " " + JavaScriptBundle.message("javascript.validation.message.assignment.to.const")), myMade);
  }

  @Test
  void aConstantFieldMayBeAssignedInAConstructorOfItsOwnClassOnly() {
    JSClass owner = jsClass("A", false);
    JSField field = TestElements.of(JSField.class, Map.of("isConst", true, "getParent", owner));
    for (JSClass constructorClass : new JSClass[]{owner, jsClass("B", false)}) {
      JSFunction constructor = TestElements.of(JSFunction.class, Map.of("isConstructor", true, "getParent", constructorClass));
      // The reference "f" at 7 covers [7, 8); its parent is the constructor itself, and the
      // assignment uses it directly as the left operand.
      JSReferenceExpression reference = element(JSReferenceExpression.class, "f", 7,
                                                Map.of("resolve", field, "getParent", constructor));
      JSAssignmentExpression assignment = TestElements.of(JSAssignmentExpression.class, Map.of("getLOperand", reference));
      visitor(assignment).visitJSAssignmentExpression(assignment);
    }
    // only the assignment in B's constructor, on the whole reference (it has no name element)
    assertEquals(List.of(new TextRange(7, 8) + " " + JavaScriptBundle.message("javascript.validation.message.assignment.to.const")), myMade);
  }
}
