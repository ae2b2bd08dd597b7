/*
 * Tests three editing features registered in the plugin descriptor: the ES6 class member
 * initialization order inspection, the text of the JSDoc type change fix, and completion of a type
 * name from the file name. The order tests build this.name references with walked, whose accept
 * and acceptChildren let the visitor reach the this-expression inside an initializer. visitJSClass
 * then runs over a class whose members are the given fields, in the order given. The completion
 * helper links file, reference, class and caret position through mutable answer maps, because each
 * element must point to one that is created after it.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.completion.JSTypeNameByFileNameCompletionContributor;
import com.intellij.lang.javascript.inspections.ES6ClassMemberInitializationOrderInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Inspections of the JavaScript editing area, as the descriptor registers them, on elements that visitors walk. */
class EditingFieldInitializationOrderAndTypeNameTest {

  /** An element whose accept/acceptChildren walk like the program's PSI: this-expressions dispatch to their visit method. */
  private static <T> T walked(Class<T> type, Map<String, Object> answers, List<PsiElement> children) {
    // Only the one interface is implemented, so instanceof checks in visitors match exactly that
    // type. The answers map is read on each call, so entries put into it after creation still take
    // effect.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "accept" -> {
          // Double dispatch as in PSI: a this-expression calls visitJSThisExpression on the JS
          // visitor, and every other element calls the generic visitElement, from which a
          // recursive visitor goes on to acceptChildren.
          if (proxy instanceof JSThisExpression) ((JSElementVisitor)args[0]).visitJSThisExpression((JSThisExpression)proxy);
          else ((PsiElementVisitor)args[0]).visitElement((PsiElement)proxy);
          return null;
        }
        case "acceptChildren" -> {
          // Children are visited in list order, and an element created with an empty list ends the
          // walk.
          for (PsiElement child : children) child.accept((PsiElementVisitor)args[0]);
          return null;
        }
        // Identity equality and identity hash keep two elements with equal answers distinct
        // wherever they are compared or used as keys.
        case "equals" -> { return proxy == args[0]; }
        case "hashCode" -> { return System.identityHashCode(proxy); }
        // The type name and the answers are printed, so a failed assertion shows which element was
        // involved.
        case "toString" -> { return type.getSimpleName() + answers; }
      }
      // A map entry is checked first, so it overrides even a default method of the interface.
      if (answers.containsKey(method.getName())) return answers.get(method.getName());
      // invokeDefault runs the interface's own default body on the proxy, so any calls that body
      // makes come back through this handler.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> result = method.getReturnType();
      // Any other method gets false if it returns boolean, 0 if it returns another primitive, and
      // null for void or reference returns.
      return result == boolean.class ? false : result.isPrimitive() && result != void.class ? 0 : null;
    }));
  }

  /** The expression this.name, as a reference whose qualifier is a this-expression. */
  private static JSExpression thisDot(String name) {
    // The this-expression's map stays mutable because its parent, the reference, can only be built
    // after it.
    Map<String, Object> thisAnswers = new HashMap<>();
    JSThisExpression thisExpression = walked(JSThisExpression.class, thisAnswers, List.of());
    // The this-expression is both the qualifier and the only child of the reference, so walking
    // the reference reaches it.
    JSReferenceExpression reference = walked(JSReferenceExpression.class,
                                             new HashMap<>(Map.of("getReferenceName", name, "getQualifier", thisExpression)),
                                             List.of(thisExpression));
    // The loop is closed here: getParent of the this-expression now returns the reference that
    // holds the name being read.
    thisAnswers.put("getParent", reference);
    return reference;
  }

  private static JSField field(String name, JSExpression initializer) {
    // A HashMap and not Map.of, because Map.of rejects null values and a field without an
    // initializer passes null here.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("getInitializer", initializer);
    return TestElements.of(JSField.class, answers);
  }

  private static List<String> problems(JSField... fields) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    ES6ClassMemberInitializationOrderInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(ES6ClassMemberInitializationOrderInspection.class::isInstance)
      .map(ES6ClassMemberInitializationOrderInspection.class::cast).findFirst().orElseThrow();
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    // The fields become the class members in the order passed, which is the declaration order the
    // expected messages depend on.
    JSClass<?> aClass = TestElements.of(JSClass.class, Map.of("getMembers", new ArrayList<>(List.of(fields))));
    // Only visitJSClass is called, so the results are for this one class.
    visitor.visitJSClass(aClass);
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  /**
   * b's initializer has no children and reads nothing, and d reads a, which is declared earlier,
   * so neither gives a message; each reported field yields one message, in member order.
   */
  @Test
  void initializerReadingALaterFieldOrItselfIsReported() {
    // class C { a = this.b; b = 1; c = this.c; d = this.a; }
    assertEquals(List.of("Field 'a' is initialized with the value of field 'b', which is not initialized yet",
                         "Field 'c' is initialized with its own value, which is not initialized yet"),
                 problems(field("a", thisDot("b")), field("b", walked(JSExpression.class, Map.of(), List.of())),
                          field("c", thisDot("c")), field("d", thisDot("a"))));
  }

  /**
   * a's initializer reads nothing and b reads a, which is declared earlier, so both are in order
   * too.
   */
  @Test
  void fieldsWithoutInitializerAndEarlierFieldsAreNotReported() {
    // class C { a = 1; b = this.a; x; y = this.x; }: x has no initializer, so reading it is not reported
    assertEquals(List.of(), problems(field("a", walked(JSExpression.class, Map.of(), List.of())), field("b", thisDot("a")),
                                     field("x", null), field("y", thisDot("x"))));
  }

  @Test
  void jsDocTypeFixNamesWhatItChangesByTheElementKind() {
    // All three fixes take their type text, number, from getTypeText, and only the wording before
    // it changes with the kind of element.
    JSType number = TestElements.of(JSType.class, Map.of("getTypeText", "number"));
    PsiElement comment = TestElements.of(PsiElement.class, Map.of());
    assertEquals("Change the type of parameter 'p' to 'number'",
                 new ChangeJSDocTypeFix(TestElements.of(JSParameter.class, Map.of("getName", "p")), comment, number).getText());
    // A function names its return type, not just its type.
    assertEquals("Change the return type of 'f' to 'number'",
                 new ChangeJSDocTypeFix(TestElements.of(JSFunction.class, Map.of("getName", "f")), comment, number).getText());
    assertEquals("Change the type of 'v' to 'number'",
                 new ChangeJSDocTypeFix(TestElements.of(JSVariable.class, Map.of("getName", "v")), comment, number).getText());
  }

  /** The lookup strings the descriptor's contributor offers where the caret is in the name of a class named className in the file. */
  private static List<String> classNameVariants(String className, String fileName, boolean caretInClassName) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    CompletionContributor contributor = registry.getExtensions("com.intellij.completion.contributor").stream()
      .map(registry::getInstance).filter(JSTypeNameByFileNameCompletionContributor.class::isInstance)
      .map(CompletionContributor.class::cast).findFirst().orElseThrow();
    Map<String, Object> fileAnswers = new HashMap<>();
    // A null file name gives a file with no virtual file, which is the case the last assertion
    // checks; LightVirtualFile carries the name the contributor reads.
    fileAnswers.put("getVirtualFile", fileName == null ? null : new LightVirtualFile(fileName));
    PsiFile file = TestElements.of(PsiFile.class, fileAnswers);
    // The file is its own original file, as for a file that is not a copy made for completion.
    fileAnswers.put("getOriginalFile", file);
    Map<String, Object> referenceAnswers = new HashMap<>(Map.of("getContainingFile", file, "getReferenceName", className));
    JSReferenceExpression reference = TestElements.of(JSReferenceExpression.class, referenceAnswers);
    Map<String, Object> classAnswers = new HashMap<>(Map.of("getName", className, "getLanguage", JavascriptLanguage.INSTANCE));
    // The reference is the class's name identifier only when the caret is meant to be in the class
    // name; otherwise getNameIdentifier finds no entry and answers null.
    if (caretInClassName) classAnswers.put("getNameIdentifier", reference);
    // Built here so that it implements both JSClass and PsiNameIdentifierOwner; apart from the
    // three object methods, every call is answered from classAnswers, with null when there is no
    // entry.
    Object aClass = Proxy.newProxyInstance(JSClass.class.getClassLoader(), new Class<?>[]{JSClass.class, PsiNameIdentifierOwner.class},
                                           (proxy, method, args) -> switch (method.getName()) {
                                             case "equals" -> proxy == args[0];
                                             case "hashCode" -> System.identityHashCode(proxy);
                                             case "toString" -> "JSClass " + className;
                                             default -> classAnswers.get(method.getName());
                                           });
    // Set after the class exists, so the reference's getParent reaches the class whose name it
    // stands for.
    referenceAnswers.put("getParent", aClass);
    // The completion position is a leaf whose parent is the reference, as the token under the
    // caret would be.
    PsiElement position = TestElements.of(PsiElement.class, Map.of("getParent", reference));
    List<String> variants = new ArrayList<>();
    // Offset 1 is passed as the completion offset, and the anonymous result set keeps the lookup
    // string of each offered element in the order offered.
    contributor.fillCompletionVariants(new CompletionParameters(position, file, 1), new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
        variants.add(element.getLookupString());
      }
    });
    return variants;
  }

  @Test
  void classNameIsCompletedFromTheFileNameOnlyInTheClassName() {
    // my-widget.js yields MyWidget: the extension is gone and the dash-separated words are joined,
    // each capitalised.
    assertEquals(List.of("MyWidget"), classNameVariants("Foo", "my-widget.js", true));
    // The same file offers nothing when the caret is not in the class name.
    assertEquals(List.of(), classNameVariants("Foo", "my-widget.js", false));
    // an in-memory file with no file on disk behind it offers nothing
    assertEquals(List.of(), classNameVariants("Foo", null, true));
  }
}
