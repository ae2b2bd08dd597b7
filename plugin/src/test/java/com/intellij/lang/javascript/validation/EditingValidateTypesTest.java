/*
 * Runs the JavaScript annotator registered in the plugin descriptor over a proxy call to check
 * argument type validation, and calls ValidateTypesUtil directly for an expression of unknown type
 * and for counting destructured parameters. file creates an empty main.js in the default project,
 * which supplies the language and file for type sources. call builds f(argument) for a function
 * with one parameter of number type, and its proxy routes accept to visitJSCallExpression so the
 * annotator's visit reaches the call check. myHolder gathers the messages of error and warning
 * annotations into one list.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JavaScript type validation as the descriptor's annotator runs it: an argument whose type does not fit the declared
 * type of its parameter (function f(n) with n declared number, called as f("x")) is reported, one that fits is not.
 */
class EditingValidateTypesTest {
  private final List<String> myMessages = new ArrayList<>();
  /**
   * Errors and warnings land in the same list, so the tests count messages without telling the two
   * apart.
   */
  private final AnnotationHolder myHolder = new AnnotationHolder() {
    @Override
    public Annotation createErrorAnnotation(PsiElement element, String message) {
      myMessages.add(message);
      return new Annotation();
    }

    @Override
    public Annotation createWarningAnnotation(PsiElement element, String message) {
      myMessages.add(message);
      return new Annotation();
    }
  };

  private static PsiFile file() {
    // The file type is looked up from the name "main.js" and the text is empty; the file only
    // provides context for types and elements.
    return PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("main.js", FileTypeRegistry.getInstance().getFileTypeByFileName("main.js"), "");
  }

  private static JSAnnotatingVisitor annotator() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The annotator registrations are scanned for the one whose class name is
    // JavaScriptAnnotatingVisitor, and its instance comes from the registry.
    for (PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.annotator")) {
      if (JavaScriptAnnotatingVisitor.class.getName().equals(registration.getClassName())) {
        return (JSAnnotatingVisitor)registry.getInstance(registration);
      }
    }
    // fail throws; its generic return type lets it stand as the method's return value.
    return fail("no JavaScript annotator registered");
  }

  /** A call f(argument) to a function whose one parameter is declared number; it hands itself to a visitor as a call. */
  private static JSCallExpression call(PsiFile file, JSExpression argument) {
    // The parameter's declared type is a number type whose source is the given file.
    JSType number = new JSNumberType(true, JSTypeSourceFactory.createTypeSource(file, true), JSTypeContext.INSTANCE);
    JSParameter parameter = TestElements.of(JSParameter.class, Map.of("getType", number, "getName", "n", "getContainingFile", file));
    JSFunction function = TestElements.of(JSFunction.class, Map.of("getParameterVariables", new JSParameter[]{parameter}, "isPhysical", false,
                                                                   "getContainingFile", file));
    JSReferenceExpression reference = TestElements.of(JSReferenceExpression.class, Map.of("resolve", function, "getContainingFile", file));
    JSArgumentList arguments = TestElements.of(JSArgumentList.class, Map.of("getArguments", new JSExpression[]{argument}));
    Map<String, Object> answers = Map.of("getMethodExpression", reference, "getArgumentList", arguments, "getContainingFile", file);
    // A plain proxy is used rather than TestElements because accept must call back into the
    // visitor with this very proxy.
    return (JSCallExpression)Proxy.newProxyInstance(JSCallExpression.class.getClassLoader(), new Class<?>[]{JSCallExpression.class},
                                                    (proxy, method, args) -> {
      if (method.getName().equals("accept")) {
        ((JSElementVisitor)args[0]).visitJSCallExpression((JSCallExpression)proxy);
        return null;
      }
      // Object methods are answered here: equals compares identity and any other, such as
      // hashCode, gets 0.
      if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
      // Answered methods come first, then default interface methods run their own code over those
      // answers through invokeDefault.
      if (answers.containsKey(method.getName())) return answers.get(method.getName());
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      return method.getReturnType() == boolean.class ? false : null;
    });
  }

  private static JSLiteralExpression literal(PsiFile file, JSLiteralExpressionKind kind, Object value) {
    // The text is String.valueOf(value), so the quoted literal "x" has the text x and the number 1
    // has the text 1.
    return TestElements.of(JSLiteralExpression.class, Map.of("getExpressionKind", kind, "getValue", value, "getText", String.valueOf(value),
                                                             "isValid", true, "getContainingFile", file, "getLanguage", file.getLanguage()));
  }

  @Test
  void aStringArgumentForANumberParameterIsReported() {
    PsiFile file = file();
    // A quoted string is passed for the parameter declared number.
    annotator().annotate(call(file, literal(file, JSLiteralExpressionKind.QUOTED, "x")), myHolder);
    // The collected messages are the failure text, so a wrong count shows what was reported.
    assertEquals(1, myMessages.size(), myMessages.toString());
    // Either spelling of the type name is accepted in the one message.
    assertTrue(myMessages.get(0).contains("number") || myMessages.get(0).contains("Number"), myMessages.get(0));
  }

  @Test
  void aNumberArgumentForANumberParameterIsNotReported() {
    PsiFile file = file();
    // A decimal literal fits the number parameter, so no message is expected.
    annotator().annotate(call(file, literal(file, JSLiteralExpressionKind.DEC, 1)), myHolder);
    assertEquals(List.of(), myMessages);
  }

  @Test
  void anExpressionOfNoKnownTypeIsNeverReported() {
    PsiFile file = file();
    // The expression answers only its file and validity, so no type can be worked out for it.
    JSExpression unknown = TestElements.of(JSExpression.class, Map.of("getContainingFile", file, "isValid", true));
    // For an expression of no known type the check returns null and adds no annotation.
    assertNull(ValidateTypesUtil.checkExpressionIsAssignableToType(
      unknown, new JSNumberType(true, JSTypeSourceFactory.createTypeSource(file, true), JSTypeContext.INSTANCE), myHolder, file,
      "javascript.argument.type.mismatch", null));
    assertEquals(List.of(), myMessages);
  }

  @Test
  void namesBoundInOneDestructuredParameterTakeOneArgumentAtMost() {
    // One destructuring object is the parent of both b and c, while a sits directly in the
    // parameter list.
    JSDestructuringObject object = TestElements.of(JSDestructuringObject.class, Map.of());
    JSParameter a = TestElements.of(JSParameter.class, Map.of("getParent", TestElements.of(JSParameterList.class, Map.of())));
    JSParameter b = TestElements.of(JSParameter.class, Map.of("getParent", object));
    JSParameter c = TestElements.of(JSParameter.class, Map.of("getParent", object));
    // f(a, {b, c}) takes two arguments, no more
    assertEquals(2, ValidateTypesUtil.getMinMaxParameters(new JSParameter[]{a, b, c}).second);
  }
}
