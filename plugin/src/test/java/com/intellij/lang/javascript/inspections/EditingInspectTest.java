/*
 * Tests the ES6 conversion inspections and helpers as the descriptor registers them, on PSI
 * elements that TestElements builds from maps of method answers. The require and var tests each
 * run a freshly built visitor once over one hand-made element. They count the problems and assert
 * that every problem sits on the expected element, in both on-the-fly and batch mode. The
 * data-flow test feeds a hand-built instruction list to JSControlFlowProcessor and checks the
 * collections it fills. The template string test traces a concatenation through
 * ES6ConvertToTemplateStringHelper. The JavaScript file types are registered once before any test
 * runs.
 */
package com.intellij.lang.javascript.inspections;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector.Access;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.inspection.dataflow.JSControlFlowProcessor;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.intentions.ES6ConvertToTemplateStringHelper;
import com.intellij.lang.javascript.intentions.ES6ConvertVarToLetConstInspection;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The ES6 conversion inspections of the editing area, as the descriptor registers them, on elements the tests build. */
class EditingInspectTest {
  /**
   * Runs once for the class, before any test, so the file types exist before any element or
   * language check needs them.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * Returns the first local inspection extension that is an instance of the given class, and
   * throws if none is registered.
   */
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
    // Each argument is a quoted literal whose text keeps its quotes, for example 'lodash' with the
    // single quotes included.
    JSExpression[] arguments = new JSExpression[argumentTexts.length];
    for (int i = 0; i < arguments.length; i++) {
      arguments[i] = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getText", argumentTexts[i]));
    }
    // A HashMap is used because Map.of throws on null values, and the parent and file passed in
    // may be null.
    Map<String, Object> answers = new HashMap<>();
    answers.put("isRequireCall", true);
    answers.put("getArguments", arguments);
    answers.put("getLanguage", JavaScriptSupportLoader.ECMA_SCRIPT_6);
    answers.put("getParent", parent);
    answers.put("getContainingFile", file);
    return TestElements.of(JSCallExpression.class, answers);
  }

  /**
   * The holder gets a null file and the given mode. Every problem must sit on the call itself, and
   * the number of problems is returned.
   */
  private static int problems(ES6ConvertRequireIntoImportInspection inspection, boolean onTheFly, JSCallExpression call) {
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, onTheFly);
    ((JSElementVisitor)inspection.buildVisitor(holder, onTheFly)).visitJSCallExpression(call);
    holder.getResults().forEach(problem -> assertSame(call, problem.getPsiElement()));
    return holder.getResults().size();
  }

  @Test
  void requireOfAScriptOrPackageIsReported() {
    ES6ConvertRequireIntoImportInspection inspection = registeredRequireInspection();
    // A package name, a .js path and a .node path are each reported once.
    assertEquals(1, problems(inspection, true, require(null, null, "'lodash'")));
    assertEquals(1, problems(inspection, true, require(null, null, "'./lib/util.js'")));
    assertEquals(1, problems(inspection, true, require(null, null, "'../addon.node'")));
    // a style sheet is no module an import could take; a require with two arguments is no plain require
    assertEquals(0, problems(inspection, true, require(null, null, "'./style.css'")));
    // Two arguments give no problem even though both are module names.
    assertEquals(0, problems(inspection, true, require(null, null, "'a'", "'b'")));
  }

  @Test
  void batchRunReportsNestedRequiresOnlyWithTheScopeOption() {
    ES6ConvertRequireIntoImportInspection inspection = registeredRequireInspection();
    // The file answers nothing; it only needs to be the parent of the top-level statements.
    PsiFile file = TestElements.of(PsiFile.class, Map.of());
    // require('m'); at the top of the file
    JSExpressionStatement topStatement = TestElements.of(JSExpressionStatement.class, Map.of("getParent", file));
    // function f() { require('m'); }: the statement's parent is the function
    JSFunction function = TestElements.of(JSFunction.class, Map.of("getParent", file));
    JSExpressionStatement nestedStatement = TestElements.of(JSExpressionStatement.class, Map.of("getParent", function));

    // In batch mode a require directly in a top-level statement is reported, while the same
    // require inside a function is not.
    assertEquals(1, problems(inspection, false, require(topStatement, file, "'m'")));
    assertEquals(0, problems(inspection, false, require(nestedStatement, file, "'m'")));
    // On the fly, the nested require is reported even without the scope option.
    assertEquals(1, problems(inspection, true, require(nestedStatement, file, "'m'")));
    // The option is set on the registered instance and reset in finally, so it does not stay set
    // if the assertion fails.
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
    // "..\\lib/./a.js" becomes "lib/./a.js": the leading "..\" is cut, including a backslash
    // separator, and the "./" inside the path stays.
    assertEquals("lib/./a.js", ES6ConvertRequireIntoImportInspection.cutRelativePathStartAndForwardSlash("..\\lib/./a.js"));
    // "./.." is cut to nothing, so the result is the empty string.
    assertEquals("", ES6ConvertRequireIntoImportInspection.cutRelativePathStartAndForwardSlash("./.."));
  }

  /** The problems the registered var inspection reports on a declaration, and that each sits on the keyword var. */
  private static int varProblems(boolean onTheFly, Object language, boolean startsWithVar) {
    // The keyword element is the one every problem must sit on; the statement node returns the
    // keyword node from findChildByType only when startsWithVar is set.
    PsiElement keyword = TestElements.of(PsiElement.class, Map.of());
    ASTNode keywordNode = TestElements.of(ASTNode.class, Map.of("getPsi", keyword));
    // A HashMap again, since findChildByType answers null for a let or const declaration.
    Map<String, Object> nodeAnswers = new HashMap<>();
    nodeAnswers.put("findChildByType", startsWithVar ? keywordNode : null);
    ASTNode statementNode = TestElements.of(ASTNode.class, nodeAnswers);
    JSVarStatement statement = TestElements.of(JSVarStatement.class, Map.of("getNode", statementNode, "getLanguage", language));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, onTheFly);
    ((JSElementVisitor)registered(ES6ConvertVarToLetConstInspection.class).buildVisitor(holder, onTheFly)).visitJSVarStatement(statement);
    // Each reported problem must be anchored on the var keyword, not on the whole statement.
    holder.getResults().forEach(problem -> assertSame(keyword, problem.getPsiElement()));
    return holder.getResults().size();
  }

  @Test
  void varIsReportedOnlyInES6Code() {
    // On the fly and in batch mode, var in ECMAScript 6 is reported once.
    assertEquals(1, varProblems(true, JavaScriptSupportLoader.ECMA_SCRIPT_6, true));
    assertEquals(1, varProblems(false, JavaScriptSupportLoader.ECMA_SCRIPT_6, true));
    // let and const declarations, and var in code before ES6, are left alone
    assertEquals(0, varProblems(true, JavaScriptSupportLoader.ECMA_SCRIPT_6, false));
    // The same var statement in plain JavaScript gives no problem.
    assertEquals(0, varProblems(true, JavascriptLanguage.INSTANCE, true));
  }

  /** The statement x = value, x resolving to the variable. */
  private static JSAssignmentExpression assignment(JSVariable x, JSExpression value) {
    // The target reference resolves to x, so the processor can tie the write to the variable; the
    // definition's initializer is the assigned value.
    JSReferenceExpression target = TestElements.of(JSReferenceExpression.class, Map.of("resolve", x));
    JSDefinitionExpression definition = TestElements.of(JSDefinitionExpression.class, Map.of("getExpression", target, "getInitializer", value));
    return TestElements.of(JSAssignmentExpression.class, Map.of("getDefinitionExpression", definition));
  }

  @Test
  void dataFlowFindsOverwrittenAndUnreadValues() {
    // x, a and b are shared by both runs of the loop, while the builder and the result collections
    // are fresh in each run.
    JSVariable x = TestElements.of(JSVariable.class, Map.of("getName", "x"));
    JSExpression a = TestElements.of(JSExpression.class, Map.of());
    JSExpression b = TestElements.of(JSExpression.class, Map.of());
    for (boolean readAtEnd : new boolean[]{false, true}) {
      // x = a; x = b; and, the second time, a read of x after them
      ControlFlowBuilder builder = new ControlFlowBuilder();
      // Opens the flow with a start node before the instructions are added.
      builder.startNode(null);
      // The two writes are added in order, so b follows a with no read between them.
      builder.addNode(new JSReadWriteInstruction(builder, assignment(x, a), Access.Write, "x"));
      builder.addNode(new JSReadWriteInstruction(builder, assignment(x, b), Access.Write, "x"));
      if (readAtEnd) {
        builder.addNode(new JSReadWriteInstruction(builder, TestElements.of(JSReferenceExpression.class, Map.of("resolve", x)), Access.Read, "x"));
      }
      // The processor fills these three collections; the other two collections passed to it are
      // not checked.
      Map<JSVariable, Set<JSExpression>> written = new HashMap<>();
      Map<JSVariable, Set<JSExpression>> overwritten = new HashMap<>();
      Set<JSVariable> read = new HashSet<>();
      // The processor walks the builder's instructions in the order they were added.
      new JSControlFlowProcessor(written, new HashMap<>(), read, new HashSet<>(), overwritten)
        .processInstructions(builder.instructions.toArray(Instruction[]::new));
      // a is lost unread under b either way; b stays unread only without the read
      assertEquals(Set.of(a), overwritten.get(x));
      // Without the read both values stay in the written set for x; with the read the set becomes
      // empty.
      assertEquals(readAtEnd ? Set.of() : Set.of(a, b), written.get(x));
      // x is recorded as read only in the run that adds the read instruction.
      assertEquals(readAtEnd ? Set.of(x) : Set.of(), read);
    }
  }

  private static JSExpression literal(String text) {
    // A literal counts as quoted when its text starts with a single or double quote, so "Hi " and
    // 'a' are quoted strings.
    return TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", text.startsWith("'") || text.startsWith("\""), "getText", text));
  }

  private static JSBinaryExpression binary(JSExpression left, Object sign, JSExpression right) {
    // The operation sign is a token type such as JSTokenTypes.PLUS or MINUS.
    return TestElements.of(JSBinaryExpression.class, Map.of("getLOperand", left, "getOperationSign", sign, "getROperand", right));
  }

  @Test
  void concatenationBecomesATemplateString() {
    // "Hi " + n + '`${it}`' -> `Hi ${n}\`\${it}\``
    JSExpression n = TestElements.of(JSReferenceExpression.class, Map.of("getText", "n"));
    // The tree nests to the left, ("Hi " + n) + '`${it}`', the way a chain of plus operators
    // parses.
    ES6ConvertToTemplateStringHelper helper =
      new ES6ConvertToTemplateStringHelper(binary(binary(literal("\"Hi \""), JSTokenTypes.PLUS, n), JSTokenTypes.PLUS, literal("'`${it}`'")));
    // process must run before isValid and convert are read.
    helper.process();
    assertTrue(helper.isValid());
    // Inside the template the literal's backtick and ${ are escaped with a backslash, so they stay
    // text and do not become an interpolation; the Java string doubles each backslash.
    assertEquals("`Hi ${n}\\`\\${it}\\``", helper.convert());

    // only literals: nothing to interpolate, so it is an intention's case and not the inspection's
    ES6ConvertToTemplateStringHelper literals = new ES6ConvertToTemplateStringHelper(binary(literal("'a'"), JSTokenTypes.PLUS, literal("'b'")));
    literals.process();
    assertFalse(literals.isValid());
    // Two literals fail isValid but pass isValidForIntention.
    assertTrue(literals.isValidForIntention());

    // "a" - n is no concatenation
    ES6ConvertToTemplateStringHelper minus = new ES6ConvertToTemplateStringHelper(binary(literal("'a'"), JSTokenTypes.MINUS, n));
    minus.process();
    // A minus operator makes the expression unconvertible.
    assertFalse(minus.isValid());
  }
}
