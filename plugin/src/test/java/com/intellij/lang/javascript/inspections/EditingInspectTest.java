package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.intentions.ES6ConvertVarToLetConstInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The ES6 conversion inspections of the editing area, as the descriptor registers them, on elements the tests build. */
class EditingInspectTest {
  private static <T> T registered(Class<T> inspectionClass) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(inspectionClass::isInstance)
      .map(inspectionClass::cast).findFirst().orElseThrow();
  }

  private static ES6ConvertRequireIntoImportInspection registeredRequireInspection() {
    return registered(ES6ConvertRequireIntoImportInspection.class);
  }

  /** require(argumentText) in an ES6 file, its parent the given element. */
  private static JSCallExpression require(PsiElement parent, PsiFile file, String... argumentTexts) {
    JSExpression[] arguments = new JSExpression[argumentTexts.length];
    for (int i = 0; i < arguments.length; i++) {
      arguments[i] = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getText", argumentTexts[i]));
    }
    Map<String, Object> answers = new HashMap<>();
    answers.put("isRequireCall", true);
    answers.put("getArguments", arguments);
    answers.put("getLanguage", JavaScriptSupportLoader.ECMA_SCRIPT_6);
    answers.put("getParent", parent);
    answers.put("getContainingFile", file);
    return TestElements.of(JSCallExpression.class, answers);
  }

  private static int problems(ES6ConvertRequireIntoImportInspection inspection, boolean onTheFly, JSCallExpression call) {
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, onTheFly);
    ((JSElementVisitor)inspection.buildVisitor(holder, onTheFly)).visitJSCallExpression(call);
    holder.getResults().forEach(problem -> assertSame(call, problem.getPsiElement()));
    return holder.getResults().size();
  }

  @Test
  void requireOfAScriptOrPackageIsReported() {
    ES6ConvertRequireIntoImportInspection inspection = registeredRequireInspection();
    assertEquals(1, problems(inspection, true, require(null, null, "'lodash'")));
    assertEquals(1, problems(inspection, true, require(null, null, "'./lib/util.js'")));
    assertEquals(1, problems(inspection, true, require(null, null, "'../addon.node'")));
    // a style sheet is no module an import could take; a require with two arguments is no plain require
    assertEquals(0, problems(inspection, true, require(null, null, "'./style.css'")));
    assertEquals(0, problems(inspection, true, require(null, null, "'a'", "'b'")));
  }

  @Test
  void batchRunReportsNestedRequiresOnlyWithTheScopeOption() {
    ES6ConvertRequireIntoImportInspection inspection = registeredRequireInspection();
    PsiFile file = TestElements.of(PsiFile.class, Map.of());
    // require('m'); at the top of the file
    JSExpressionStatement topStatement = TestElements.of(JSExpressionStatement.class, Map.of("getParent", file));
    // function f() { require('m'); }: the statement's parent is the function
    JSFunction function = TestElements.of(JSFunction.class, Map.of("getParent", file));
    JSExpressionStatement nestedStatement = TestElements.of(JSExpressionStatement.class, Map.of("getParent", function));

    assertEquals(1, problems(inspection, false, require(topStatement, file, "'m'")));
    assertEquals(0, problems(inspection, false, require(nestedStatement, file, "'m'")));
    assertEquals(1, problems(inspection, true, require(nestedStatement, file, "'m'")));
    inspection.myScopeOption = true;
    try {
      assertEquals(1, problems(inspection, false, require(nestedStatement, file, "'m'")));
    }
    finally {
      inspection.myScopeOption = false;
    }
  }

  @Test
  void relativePathStartIsDroppedBeforeTheExtensionIsRead() {
    assertEquals("lib/./a.js", ES6ConvertRequireIntoImportInspection.cutRelativePathStartAndForwardSlash("..\\lib/./a.js"));
    assertEquals("", ES6ConvertRequireIntoImportInspection.cutRelativePathStartAndForwardSlash("./.."));
  }

  /** The problems the registered var inspection reports on a declaration, and that each sits on the keyword var. */
  private static int varProblems(boolean onTheFly, Object language, boolean startsWithVar) {
    PsiElement keyword = TestElements.of(PsiElement.class, Map.of());
    ASTNode keywordNode = TestElements.of(ASTNode.class, Map.of("getPsi", keyword));
    Map<String, Object> nodeAnswers = new HashMap<>();
    nodeAnswers.put("findChildByType", startsWithVar ? keywordNode : null);
    ASTNode statementNode = TestElements.of(ASTNode.class, nodeAnswers);
    JSVarStatement statement = TestElements.of(JSVarStatement.class, Map.of("getNode", statementNode, "getLanguage", language));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, onTheFly);
    ((JSElementVisitor)registered(ES6ConvertVarToLetConstInspection.class).buildVisitor(holder, onTheFly)).visitJSVarStatement(statement);
    holder.getResults().forEach(problem -> assertSame(keyword, problem.getPsiElement()));
    return holder.getResults().size();
  }

  @Test
  void varIsReportedOnlyInES6Code() {
    assertEquals(1, varProblems(true, JavaScriptSupportLoader.ECMA_SCRIPT_6, true));
    assertEquals(1, varProblems(false, JavaScriptSupportLoader.ECMA_SCRIPT_6, true));
    // let and const declarations, and var in code before ES6, are left alone
    assertEquals(0, varProblems(true, JavaScriptSupportLoader.ECMA_SCRIPT_6, false));
    assertEquals(0, varProblems(true, JavascriptLanguage.INSTANCE, true));
  }
}
