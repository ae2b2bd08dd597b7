/*
 * Tests editing-area features as the plugin descriptor registers them. They cover the switch-case
 * variable inspection, the channel literal inspection, the await-outside-async, missing-await and
 * shorthand-property inspections, the swap-arguments, edit-object-literal and convert-parameters
 * intentions, ES6 keyword completion, and the function usage grouping rule. PSI elements come from
 * TestElements answer maps, with parents, children and resolve targets wired by hand to form just
 * the tree each feature walks. problems() runs a fresh on-the-fly visitor through a callback and
 * returns each problem's description template in report order. registered() and intention() fetch
 * the first matching registered extension by class or by simple class name.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.findUsages.JavaScriptFunctionGroupRuleProvider;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.PsiNamedElementUsageGroupBase;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageGroupingRule;
import org.jetbrains.plugins.ruby.rails.codeInsight.actionCable.ActionCableChannelNotFoundInspection;
import org.jetbrains.plugins.ruby.rails.codeInsight.actionCable.ActionCableReference;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Inspections, intentions and keyword completion of the JavaScript editing area, as the descriptor registers them. */
class EditingInspectionsAndIntentionsTest {
  /**
   * The default project is shared by every test; it is only handed to inspection managers and
   * intention checks.
   */
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * Returns the first extension at the given point that is an instance of type, and throws if none
   * matches.
   */
  private static <T> T registered(String extensionPoint, Class<T> type) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions(extensionPoint).stream().map(registry::getInstance)
      .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
  }

  /**
   * Turns alternating keys and values into a mutable HashMap, which allows null values and later
   * additions; an odd number of arguments throws ArrayIndexOutOfBoundsException when reading the
   * missing value.
   */
  private static Map<String, Object> answers(Object... pairs) {
    Map<String, Object> result = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) result.put((String)pairs[i], pairs[i + 1]);
    return result;
  }

  /**
   * The callback decides which visit methods run, so one holder can collect problems from several
   * visited elements.
   */
  private static List<String> problems(LocalInspectionTool inspection, java.util.function.Consumer<JSElementVisitor> run) {
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(PROJECT), null, true);
    run.accept((JSElementVisitor)inspection.buildVisitor(holder, true));
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  // switch (k) { case 1: <let|var> x = 1; break; case 2: f(x); }
  private static JSSwitchStatement switchDeclaringInOneCaseAndUsingInAnother(boolean blockScoped, boolean useInSameCase) {
    // The variable's answer map is created before the variable and filled afterwards;
    // getDeclarationScope is added only once the switch exists, because the variable and the
    // switch refer to each other.
    Map<String, Object> xAnswers = new HashMap<>();
    JSVariable scoped = TestElements.of(JSVariable.class, xAnswers);
    xAnswers.putAll(answers("getName", "x", "hasBlockScope", blockScoped, "getNameIdentifier", TestElements.of(PsiElement.class, Map.of())));
    JSStatement declaration = TestElements.of(JSStatement.class, answers("getChildren", new PsiElement[]{scoped}));
    JSReferenceExpression use = TestElements.of(JSReferenceExpression.class, answers("getReferenceName", "x", "resolve", scoped));
    JSStatement usage = TestElements.of(JSStatement.class, answers("getChildren", new PsiElement[]{use}));
    // With useInSameCase the declaration and the use both sit in case 1 and case 2 is empty;
    // otherwise the use moves to case 2.
    JSCaseClause first = TestElements.of(JSCaseClause.class, answers(
      "getStatementListItems", useInSameCase ? new JSSourceElement[]{declaration, usage} : new JSSourceElement[]{declaration},
      "getCaseExpression", TestElements.of(JSExpression.class, Map.of("getText", "1"))));
    JSCaseClause second = TestElements.of(JSCaseClause.class, answers(
      "getStatementListItems", useInSameCase ? new JSSourceElement[0] : new JSSourceElement[]{usage},
      "getCaseExpression", TestElements.of(JSExpression.class, Map.of("getText", "2"))));
    JSSwitchStatement switchStatement = TestElements.of(JSSwitchStatement.class, answers("getCaseClauses", new JSCaseClause[]{first, second}));
    xAnswers.put("getDeclarationScope", switchStatement);
    return switchStatement;
  }

  @Test
  void switchInspectionReportsAVariableUsedInAnotherCaseThanItsDeclaration() {
    JSSwitchVariableDeclarationIssueInspection inspection =
      registered("com.intellij.localInspection", JSSwitchVariableDeclarationIssueInspection.class);
    // A block-scoped x used in another case gets the message that adds the ReferenceError.
    assertEquals(List.of("Variable 'x' is declared in 'case 1' and used in 'case 2'. There it throws a ReferenceError"),
                 problems(inspection, v -> v.visitJSSwitchStatement(switchDeclaringInOneCaseAndUsingInAnother(true, false))));
    // A var x used in another case gets the shorter message without ReferenceError.
    assertEquals(List.of("Variable 'x' is declared in 'case 1' and used in 'case 2'"),
                 problems(inspection, v -> v.visitJSSwitchStatement(switchDeclaringInOneCaseAndUsingInAnother(false, false))));
    // Declaration and use in the same case give no problem.
    assertEquals(List.of(), problems(inspection, v -> v.visitJSSwitchStatement(switchDeclaringInOneCaseAndUsingInAnother(true, true))));
  }

  @Test
  void switchInspectionCanIgnoreVarDeclarations() {
    // A new instance is used instead of the registered one, so setting ignoreNonBlockScope does
    // not change the registered inspection.
    JSSwitchVariableDeclarationIssueInspection inspection = new JSSwitchVariableDeclarationIssueInspection();
    inspection.ignoreNonBlockScope = true;
    assertEquals(List.of(), problems(inspection, v -> v.visitJSSwitchStatement(switchDeclaringInOneCaseAndUsingInAnother(false, false))));
  }

  @Test
  void channelInspectionReportsOnlyUnresolvedChannelLiterals() {
    ActionCableChannelNotFoundInspection inspection =
      registered("com.intellij.localInspection", ActionCableChannelNotFoundInspection.class);
    // Each literal's answer map gets getReferences only after the literal exists, since the
    // reference is built on the literal itself.
    Map<String, Object> unresolvedAnswers = answers("getText", "'ChatChannel'");
    JSLiteralExpression unresolved = TestElements.of(JSLiteralExpression.class, unresolvedAnswers);
    // A null second argument makes this the unresolved channel reference; the resolved one below
    // gets a target element.
    unresolvedAnswers.put("getReferences", new PsiReference[]{new ActionCableReference(unresolved, null)});
    Map<String, Object> resolvedAnswers = answers("getText", "'ChatChannel'");
    JSLiteralExpression resolved = TestElements.of(JSLiteralExpression.class, resolvedAnswers);
    resolvedAnswers.put("getReferences", new PsiReference[]{new ActionCableReference(resolved, TestElements.of(PsiElement.class, Map.of()))});
    // Both literals are visited, but only one problem is expected, the one from the unresolved
    // literal.
    assertEquals(List.of("rails.action.cable.undefined.channel.inspection.text"),
                 problems(inspection, v -> {
                   v.visitJSLiteralExpression(unresolved);
                   v.visitJSLiteralExpression(resolved);
                 }));
  }

  /**
   * The argument list's parent is a call whose method expression resolves to a function with one
   * parameter per entry in parameterTypes, so the intention can compare parameter and argument
   * counts.
   */
  private static JSArgumentList argumentsOfCallTo(List<Object> parameterTypes, String... arguments) {
    JSParameter[] parameters = parameterTypes.stream()
      .map(type -> TestElements.of(JSParameter.class, answers("getType", type))).toArray(JSParameter[]::new);
    JSParameterList parameterList = TestElements.of(JSParameterList.class, answers("getParameters", parameters));
    JSFunction function = TestElements.of(JSFunction.class, answers("getParameterList", parameterList));
    JSReferenceExpression callee = TestElements.of(JSReferenceExpression.class, answers("resolve", function));
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers("getMethodExpression", callee));
    JSExpression[] args = java.util.Arrays.stream(arguments)
      .map(text -> TestElements.of(JSExpression.class, answers("getText", text))).toArray(JSExpression[]::new);
    return TestElements.of(JSArgumentList.class, answers("getArguments", args, "getParent", call));
  }

  /**
   * Intentions are matched by simple class name among the intentionAction extensions and cast to
   * JavaScriptIntention; orElseThrow fails if none matches.
   */
  private static JavaScriptIntention intention(String simpleName) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.intentionAction").stream().map(registry::getInstance)
      .filter(o -> o.getClass().getSimpleName().equals(simpleName))
      .map(JavaScriptIntention.class::cast).findFirst().orElseThrow();
  }

  @Test
  void swapIntentionIsOfferedForTwoArgumentsOfATwoParameterFunction() {
    JavaScriptIntention swap = intention("JSSwapMethodCallArgumentsIntention");
    // Arrays.asList is used because List.of rejects the null parameter types.
    assertTrue(swap.isAvailable(PROJECT, null, argumentsOfCallTo(java.util.Arrays.asList(null, null), "first", "averyveryverylongargumentname")));
    // The longer argument is cut to its first 20 characters, "averyveryverylongarg", plus "...",
    // while "first" is short enough to stay whole.
    assertEquals("Swap 'first' and 'averyveryverylongarg...'", swap.getText());
    assertEquals("Swap arguments", ((IntentionAction)swap).getFamilyName());
    // Three parameters with two arguments, and then two parameters with three arguments, both rule
    // the intention out.
    assertFalse(swap.isAvailable(PROJECT, null, argumentsOfCallTo(java.util.Arrays.asList(null, null, null), "a", "b")));
    assertFalse(swap.isAvailable(PROJECT, null, argumentsOfCallTo(java.util.Arrays.asList(null, null), "a", "b", "c")));
  }

  @Test
  void es6KeywordsAddClassSyntaxAndYieldAwaitByFunctionKind() {
    List<String> got = new ArrayList<>();
    // Records each call as priority, bold flag and the comma-joined keywords, so the assertions
    // check grouping and order as well.
    KeywordCompletionConsumer consumer = (priority, bold, keywords) -> got.add(priority + " " + bold + " " + String.join(",", keywords));
    ES6CompletionKeywordsContributor contributor = new ES6CompletionKeywordsContributor();
    contributor.appendSpecificKeywords(consumer);
    contributor.appendExpressionContextKeywords(consumer);
    // The four expected groups come in call order from appendSpecificKeywords and
    // appendExpressionContextKeywords.
    assertEquals(List.of("3 true let", "3 true class,import,export,extends,private,public,static,yield,async,await,of",
                         "3 false super,constructor", "6 true yield"), got);

    for (boolean generator : new boolean[]{true, false}) {
      got.clear();
      // hasModifier answers true for every modifier asked, so the function counts as async in both
      // runs; only isGenerator differs between them.
      JSAttributeList asyncModifier = TestElements.of(JSAttributeList.class, answers("hasModifier", true));
      JSFunction function = TestElements.of(JSFunction.class, answers("isGenerator", generator, "getAttributeList", asyncModifier));
      JSBlockStatement body = TestElements.of(JSBlockStatement.class, answers("getParent", function));
      JSExpressionStatement statement = TestElements.of(JSExpressionStatement.class, answers("getParent", body));
      JSReferenceExpression reference = TestElements.of(JSReferenceExpression.class, answers("getParent", statement));
      // The caret's parents lead up through a reference, an expression statement and a block to
      // the function, which is what process climbs to find the enclosing function.
      PsiElement caret = TestElements.of(PsiElement.class, answers("getParent", reference));
      assertTrue(contributor.process(consumer, caret));
      // A generator gets yield at priority 101; the async non-generator gets await instead.
      assertEquals(List.of(generator ? "101 true yield" : "101 true await"), got);
    }

    got.clear();
    // A caret under an import or export specifier makes process return false and add no keyword.
    PsiElement inSpecifier = TestElements.of(PsiElement.class, answers("getParent", TestElements.of(ES6ImportExportSpecifier.class, Map.of())));
    assertFalse(contributor.process(consumer, inSpecifier));
    assertEquals(List.of(), got);
  }

  private static JSPrefixExpression awaitIn(PsiElement parent) {
    // The await sign tells the inspection this prefix expression is an await; the first child is
    // also answered.
    return TestElements.of(JSPrefixExpression.class, answers("getOperationSign", JSTokenTypes.AWAIT_KEYWORD, "getParent", parent,
                                                             "getFirstChild", TestElements.of(PsiElement.class, Map.of())));
  }

  @Test
  void awaitIsReportedOutsideAsyncFunctionsAndModuleTopLevel() {
    ES6AwaitOutsideAsyncFunctionInspection inspection =
      registered("com.intellij.localInspection", ES6AwaitOutsideAsyncFunctionInspection.class);
    String message = "await is allowed only inside an async function or at the top level of a module";
    JSFunction plain = TestElements.of(JSFunction.class, answers("isAsync", false));
    JSFunction async = TestElements.of(JSFunction.class, answers("isAsync", true));
    // Statements whose parent is a file differ only in the file's module status, ES6 or NONE.
    JSStatement inModule = TestElements.of(JSStatement.class, answers("getParent",
      TestElements.of(JSFile.class, answers("getModuleStatus", JSFile.ModuleStatus.ES6))));
    JSStatement inScript = TestElements.of(JSStatement.class, answers("getParent",
      TestElements.of(JSFile.class, answers("getModuleStatus", JSFile.ModuleStatus.NONE))));
    // Reported inside a plain function, not inside an async one, not at the top level of an ES6
    // module, and reported at the top level of a file that is no module.
    assertEquals(List.of(message), problems(inspection, v -> v.visitJSPrefixExpression(awaitIn(plain))));
    assertEquals(List.of(), problems(inspection, v -> v.visitJSPrefixExpression(awaitIn(async))));
    assertEquals(List.of(), problems(inspection, v -> v.visitJSPrefixExpression(awaitIn(inModule))));
    assertEquals(List.of(message), problems(inspection, v -> v.visitJSPrefixExpression(awaitIn(inScript))));
  }

  private static PsiElement token(IElementType type, PsiElement parent) {
    // A leaf built from a token type alone sits in no tree, so getParent is overridden to place
    // the token under the given element.
    return new LeafPsiElement(type) {
      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
  }

  @Test
  void editObjectLiteralIntentionIsOfferedOnTheBracesOfALiteralWithProperties() {
    JavaScriptIntention edit = intention("JSEditObjectLiteralPropertiesIntention");
    JSObjectLiteralExpression withProperty =
      TestElements.of(JSObjectLiteralExpression.class, answers("getProperties", new JSProperty[]{TestElements.of(JSProperty.class, Map.of())}));
    JSObjectLiteralExpression empty = TestElements.of(JSObjectLiteralExpression.class, answers("getProperties", new JSProperty[0]));
    // Both the opening and the closing brace of a literal with a property offer the intention.
    assertTrue(edit.isAvailable(PROJECT, null, token(JSTokenTypes.LBRACE, withProperty)));
    assertTrue(edit.isAvailable(PROJECT, null, token(JSTokenTypes.RBRACE, withProperty)));
    // An empty literal does not offer it, and neither does a comma inside a literal with
    // properties.
    assertFalse(edit.isAvailable(PROJECT, null, token(JSTokenTypes.LBRACE, empty)));
    assertFalse(edit.isAvailable(PROJECT, null, token(JSTokenTypes.COMMA, withProperty)));
  }

  // async function <name>() { [..].forEach(<async?> function () {}); }
  private static JSFunction functionCallingForEach(boolean asyncFunction, boolean asyncCallback) {
    // The forEach call is a child of the function, its method expression qualified by another
    // reference, with the callback as its only argument.
    JSFunctionExpression callback = TestElements.of(JSFunctionExpression.class, answers("isAsync", asyncCallback));
    JSReferenceExpression forEach = TestElements.of(JSReferenceExpression.class, answers(
      "getReferenceName", "forEach", "getQualifier", TestElements.of(JSReferenceExpression.class, Map.of())));
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers("getMethodExpression", forEach,
                                                                             "getArguments", new JSExpression[]{callback}));
    // The function's async state comes only from hasModifier on its attribute list.
    return TestElements.of(JSFunction.class, answers(
      "getAttributeList", TestElements.of(JSAttributeList.class, answers("hasModifier", asyncFunction)),
      "getChildren", new PsiElement[]{call}));
  }

  @Test
  void missingAwaitReportsAnAsyncCallbackOfForEachOnlyInsideAnAsyncFunction() {
    ES6MissingAwaitInspection inspection = registered("com.intellij.localInspection", ES6MissingAwaitInspection.class);
    // An async callback passed to forEach inside an async function gives exactly this one problem.
    assertEquals(List.of("Promise returned from forEach argument is ignored"),
                 problems(inspection, v -> v.visitAsFunction(functionCallingForEach(true, true))));
    // a plain callback's result is not a promise; outside an async function nothing is checked
    assertEquals(List.of(), problems(inspection, v -> v.visitAsFunction(functionCallingForEach(true, false))));
    assertEquals(List.of(), problems(inspection, v -> v.visitAsFunction(functionCallingForEach(false, true))));
  }

  // {<name>: <value>} in the given language
  private static JSProperty property(String name, PsiElement value, com.intellij.lang.Language language) {
    // The name identifier is answered as well, besides the name, value and language.
    return TestElements.of(JSProperty.class, answers("getName", name, "getValue", value, "getLanguage", language,
                                                     "getNameIdentifier", TestElements.of(PsiElement.class, Map.of())));
  }

  @Test
  void shorthandInspectionReportsAValueRepeatingTheKeyAndAFunctionValueInEcmaScript6() {
    ES6ShorthandObjectPropertyInspection inspection =
      registered("com.intellij.localInspection", ES6ShorthandObjectPropertyInspection.class);
    com.intellij.lang.Language es6 = JavaScriptSupportLoader.ECMA_SCRIPT_6;
    JSReferenceExpression a = TestElements.of(JSReferenceExpression.class, answers("getReferenceName", "a"));
    // {a: a}, whose value is an unqualified reference named like the key, is reported as a
    // shorthand.
    assertEquals(List.of("Property can be replaced with shorthand"),
                 problems(inspection, v -> v.visitJSProperty(property("a", a, es6))));
    // A function expression as the value is reported as convertible to a method.
    assertEquals(List.of("Property can be replaced with a method"),
                 problems(inspection, v -> v.visitJSProperty(property("f", TestElements.of(JSFunctionExpression.class, Map.of()), es6))));
    // {b: a} keeps its key; a qualified value x.a is no shorthand either
    assertEquals(List.of(), problems(inspection, v -> v.visitJSProperty(property("b", a, es6))));
    JSReferenceExpression xa = TestElements.of(JSReferenceExpression.class, answers("getReferenceName", "a", "getQualifier",
      TestElements.of(JSReferenceExpression.class, answers("getReferenceName", "x"))));
    // The qualified value x.a has the key's name, but it is not reported.
    assertEquals(List.of(), problems(inspection, v -> v.visitJSProperty(property("a", xa, es6))));
    // plain JavaScript has no shorthand properties
    assertEquals(List.of(), problems(inspection, v -> v.visitJSProperty(property("a", a, com.intellij.lang.javascript.JavascriptLanguage.INSTANCE))));
  }

  // a parameter name inside function <name>(<parameters>)
  private static PsiElement inParameterList(String functionName, JSParameter... parameters) {
    // The element is valid and writable, and sits in a parameter list whose parent function has
    // the given name, null for an anonymous one.
    JSFunction function = TestElements.of(JSFunction.class, answers("getName", functionName));
    JSParameterList list = TestElements.of(JSParameterList.class, answers("getParent", function, "getParameters", parameters));
    return TestElements.of(PsiElement.class, answers("getParent", list, "isValid", true, "isWritable", true));
  }

  @Test
  void convertParametersToObjectIsOfferedForANamedFunctionWhoseParametersAreAllPlain() {
    JavaScriptIntention convert = intention("JSConvertParametersToObjectIntention");
    JSParameter a = TestElements.of(JSParameter.class, Map.of());
    JSParameter rest = TestElements.of(JSParameter.class, answers("isRest", true));
    // Two plain parameters in the named function f offer the intention, with the text checked
    // next.
    assertTrue(convert.isAvailable(PROJECT, null, inParameterList("f", a, a)));
    assertEquals("Convert parameters to object", convert.getText());
    // A rest parameter, or an empty parameter list, rules the intention out.
    assertFalse(convert.isAvailable(PROJECT, null, inParameterList("f", a, rest)));
    assertFalse(convert.isAvailable(PROJECT, null, inParameterList("f")));
    // an anonymous function that is not called at once has no call sites to change
    assertFalse(convert.isAvailable(PROJECT, null, inParameterList(null, a)));
  }

  private static List<String> groupsOfUsageIn(UsageGroupingRule rule, PsiElement parent) {
    // The usage sits at an element whose parent is the given one, so the rule finds the enclosing
    // function by walking up.
    PsiElement place = TestElements.of(PsiElement.class, answers("getParent", parent));
    // The usage is a lambda that returns the place, and no usage targets are passed.
    List<UsageGroup> groups = rule.getParentGroupsFor((PsiElementUsage)() -> place, new UsageTarget[0]);
    return groups.stream().map(group -> ((PsiNamedElementUsageGroupBase<?>)group).getPresentableName()).toList();
  }

  @Test
  void functionGroupRuleGroupsAUsageUnderItsFunctionAndNamesAnAnonymousOneAfterItsAssignment() {
    // The grouping rule comes from the provider registered under the file structure group rule
    // provider point.
    UsageGroupingRule rule = registered("com.intellij.fileStructureGroupRuleProvider", JavaScriptFunctionGroupRuleProvider.class)
      .getUsageGroupingRule(PROJECT);
    PsiElement file = TestElements.of(com.intellij.psi.PsiFile.class, Map.of());
    // A usage directly inside function f is grouped under "f".
    assertEquals(List.of("f"), groupsOfUsageIn(rule, TestElements.of(JSFunction.class, answers("getName", "f"))));
    // a.b = function () { <usage> }
    com.intellij.lang.javascript.psi.JSDefinitionExpression target =
      TestElements.of(com.intellij.lang.javascript.psi.JSDefinitionExpression.class, answers("getQualifiedName", "a.b"));
    com.intellij.lang.javascript.psi.JSAssignmentExpression assignment =
      TestElements.of(com.intellij.lang.javascript.psi.JSAssignmentExpression.class, answers("getDefinitionExpression", target));
    JSFunction anonymous = TestElements.of(JSFunction.class, answers("getParent", assignment, "getContainingFile", file));
    // An anonymous function assigned to a.b is named after the qualified name of the assignment
    // target.
    assertEquals(List.of("<anonymous> in a.b"), groupsOfUsageIn(rule, anonymous));
    // an anonymous function nothing names keeps the plain name; a usage outside any function gets no group
    assertEquals(List.of("<anonymous>"), groupsOfUsageIn(rule, TestElements.of(JSFunction.class, answers("getContainingFile", file))));
    // A usage whose parent is the file itself gets an empty group list.
    assertEquals(List.of(), groupsOfUsageIn(rule, file));
  }
}
