/*
 * Checks several JavaScript refactoring helpers: variable names derived from types and index
 * expressions, the rename processor chosen for an element and which references it renames, and
 * cancellation during a usage search. It also checks the unnecessary-parentheses inspection and
 * its fix. PSI elements are built from maps of method answers. The inspection is looked up in the
 * plugin registry by its implementation class, and its fix is run on real files in a temporary
 * project.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.inspections.JSRemoveUnnecessaryParenthesesInspection;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Refactoring helpers of JavaScript: names suggested for new variables, parentheses an expression needs. */
class EditingNameSuggestionsRenameAndParenthesesTest {
  /**
   * The scope element answers only its language, JavaScript, which the name generation is given.
   */
  private static final PsiElement SCOPE = TestElements.of(PsiElement.class, Map.of("getLanguage", JavascriptLanguage.INSTANCE));

  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Registers the JavaScript file types before any test parses or opens a file.
    JSFileTypesForTests.register();
  }

  /** A named type that stays itself when substituted. */
  private static JSType type(String text) {
    // The map is mutable so that substitute can answer with the type itself, which exists only
    // once it has been created.
    Map<String, Object> answers = new HashMap<>(Map.of("getTypeText", text));
    JSType type = TestElements.of(JSType.class, answers);
    answers.put("substitute", type);
    return type;
  }

  @Test
  void aVariableOfANamedTypeIsNamedAfterEachWordOfTheTypeAndKeptUnique() {
    // one candidate per camel-case word, the implementation suffix dropped
    assertEquals(List.of("userAccount", "account"),
                 JSNameSuggestionsUtil.generateVariableNamesFromType(type("UserAccountImpl"), SCOPE, Set.of()));
    // a name already taken gets a number
    assertEquals(List.of("userAccount", "account1"),
                 JSNameSuggestionsUtil.generateVariableNamesFromType(type("UserAccount"), SCOPE, Set.of("account")));
    // positions give ordinal words
    assertEquals("first", JSNameSuggestionsUtil.generateOrdinal(0));
    // Ordinals count from zero: index 25 is the twenty-sixth item, and index 12 is the thirteenth.
    assertEquals("twentySixth", JSNameSuggestionsUtil.generateOrdinal(25));
    assertEquals("thirteenth", JSNameSuggestionsUtil.generateOrdinal(12));
  }

  @Test
  void anItemAtAnIntegerIndexIsNamedByItsPositionAndOneAtAFractionIsNot() {
    // Parses both index accesses from text without a project and keeps them in source order.
    List<JSIndexedPropertyAccessExpression> accesses = List.copyOf(PsiTreeUtil.findChildrenOfType(
      PsiFileFactory.getInstance(null).createFileFromText("a.js", JavascriptLanguage.INSTANCE, "items[1]; items[1.5];"),
      JSIndexedPropertyAccessExpression.class));
    // items[1] is the second item, so "second" is offered; the fractional index 1.5 gets no
    // ordinal name.
    assertTrue(JSNameSuggestionsUtil.generateVariableNamesFromExpression(accesses.get(0), null, Set.of()).contains("second"));
    assertFalse(JSNameSuggestionsUtil.generateVariableNamesFromExpression(accesses.get(1), null, Set.of()).contains("second"));
  }

  @Test
  void aJavaScriptNameIsRenamedByTheProgramsProcessorsWhichKeepStringKeysOfIndexedAccess() {
    // as the descriptor registers them: variables (with their accessors) first, any other name by the default processor
    assertInstanceOf(JSPropertyFunctionRenameProcessor.class, RenamePsiElementProcessor.forElement(TestElements.of(JSVariable.class, Map.of())));
    assertSame(JSDefaultRenameProcessor.class,
               RenamePsiElementProcessor.forElement(TestElements.of(JSNamedElement.class, Map.of())).getClass());
    // a hard reference is always renamed; a soft one in the key of obj["name"] too
    PsiElement literal = TestElements.of(JSLiteralExpression.class, Map.of("getParent", TestElements.of(JSIndexedPropertyAccessExpression.class, Map.of())));
    // The reference's element is a literal whose parent is an indexed access. It stays renameable
    // when it is also marked soft.
    assertTrue(JSDefaultRenameProcessor.isStrictlyRenameableReference(TestElements.of(PsiReference.class, Map.of("getElement", literal))));
    assertTrue(JSDefaultRenameProcessor.isStrictlyRenameableReference(
      TestElements.of(PsiReference.class, Map.of("getElement", literal, "isSoft", true))));
  }

  @Test
  void aRenameWhoseSearchForUsagesIsCancelledStopsInsteadOfTakingTheUsagesFoundSoFar() {
    // the search is cancelled (as by the user) while it looks at a reference
    PsiReference cancelling = (PsiReference)Proxy.newProxyInstance(PsiReference.class.getClassLoader(), new Class<?>[]{PsiReference.class},
      (proxy, method, args) -> switch (method.getName()) {
        case "isReferenceTo" -> throw new ProcessCanceledException();
        case "hashCode" -> 0;
        default -> null;
      });
    PsiElement place = TestElements.of(PsiElement.class, Map.of("getReferences", new PsiReference[]{cancelling}));
    // The cancellation must propagate out of findReferencesForScope rather than be turned into a
    // partial list of references.
    assertThrows(ProcessCanceledException.class, () -> JSDefaultRenameProcessor.findReferencesForScope(
      TestElements.of(JSNamedElement.class, Map.of()), false, new LocalSearchScope(place)));
  }

  /** {@code left op inner} where inner stands in parentheses on the right. */
  private static JSParenthesizedExpression rightOperandInParentheses(IElementType op, JSExpression inner) {
    // The parent's map stays mutable so that its right operand can point back at the parenthesized
    // child, which is created after the parent. This gives the two elements a link in both
    // directions.
    Map<String, Object> parent = new HashMap<>(Map.of("getNode", node(JSElementTypes.BINARY_EXPRESSION), "getOperationSign", op));
    JSParenthesizedExpression parenthesized = TestElements.of(JSParenthesizedExpression.class, Map.of(
      "getNode", node(JSElementTypes.PARENTHESIZED_EXPRESSION), "getInnerExpression", inner,
      "getParent", TestElements.of(JSBinaryExpression.class, parent)));
    parent.put("getROperand", parenthesized);
    return parenthesized;
  }

  /**
   * The binary expression answers only its node type and its operator; its operands are left
   * unanswered.
   */
  private static JSBinaryExpression binary(IElementType op) {
    return TestElements.of(JSBinaryExpression.class, Map.of("getNode", node(JSElementTypes.BINARY_EXPRESSION), "getOperationSign", op));
  }

  private static ASTNode node(IElementType type) {
    return TestElements.of(ASTNode.class, Map.of("getElementType", type));
  }

  /** The problems the registered inspection reports for the parenthesized expression. */
  private static int problems(JSParenthesizedExpression parenthesized) {
    // A holder with no file, built on the inspection manager of the default project.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)registeredInspection().buildVisitor(holder, true)).visitJSParenthesizedExpression(parenthesized);
    return holder.getResults().size();
  }

  private static LocalInspectionTool registeredInspection() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Picks the first registered localInspection whose implementationClass names
    // JSRemoveUnnecessaryParenthesesInspection; orElseThrow fails the test if none is registered.
    return (LocalInspectionTool)registry.getInstance(registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> JSRemoveUnnecessaryParenthesesInspection.class.getName().equals(r.attributes.get("implementationClass"))).findFirst().orElseThrow());
  }

  @Test
  void theInspectionReportsOnlyParenthesesThatCanGo() {
    // a + (b * c) is reported once; a * (b + c) is not reported.
    assertEquals(1, problems(rightOperandInParentheses(JSTokenTypes.PLUS, binary(JSTokenTypes.MULT))));
    assertEquals(0, problems(rightOperandInParentheses(JSTokenTypes.MULT, binary(JSTokenTypes.PLUS))));
  }

  @Test
  void theFixOfTheRegisteredInspectionTakesAwayOnlyParenthesesWhoseLossChangesNothing(@TempDir Path dir) throws Exception {
    // Every pair of parentheses in this text changes the meaning or the syntax if removed, so
    // after the fixes the text must be unchanged.
    String kept = "console.log('n' + (a + b), -(-1), (2 ** 3) ** 2, (1).toString(), f((a, b)), (a ? b : c) ? 1 : 2, () => ({ k: 1 }), " +
                  "(a ?? 0) || 5, new (mk())());\nconst last = (f(), a);\n({ a, b } = c);\n";
    // The three appended lines each hold one removable pair: around a returned value, around a
    // call on the left of +, and around a product on the right of +.
    Path js = Files.writeString(dir.resolve("a.js"), kept + "function g(n) { return (n); }\nx = (f(1, 2)) + 2;\ny = a + (b * c);\n");
    Path ts = Files.writeString(dir.resolve("b.ts"), "(<any>x).toFixed(1);\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    for (Path path : List.of(js, ts)) {
      PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
      ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
      PsiElementVisitor visitor = registeredInspection().buildVisitor(holder, true);
      // Visits every element of the file, not just the top level, so nested parentheses are
      // reported as well.
      for (PsiElement element : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) element.accept(visitor);
      for (ProblemDescriptor problem : holder.getResults()) {
        // Applies the first fix of each problem inside a write command, which PSI changes require.
        WriteCommandAction.runWriteCommandAction(project, () -> problem.getFixes()[0].applyFix(project, problem));
      }
    }
    assertEquals(kept + "function g(n) { return n; }\nx = f(1, 2) + 2;\ny = a + b * c;\n", Files.readString(js));
    // The parentheses around a TypeScript type assertion that is followed by a member call stay.
    assertEquals("(<any>x).toFixed(1);\n", Files.readString(ts));
  }

  @Test
  void parenthesesAroundAConditionalTypeInAnArrayTypeAreNotReported() {
    // (A extends B ? C : D)[] would mean A extends B ? C : D[] without them
    TypeScriptParenthesizedType parenthesized = TestElements.of(TypeScriptParenthesizedType.class, Map.of(
      "getInnerType", TestElements.of(TypeScriptConditionalType.class, Map.of()),
      "getParent", TestElements.of(TypeScriptArrayType.class, Map.of())));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)registeredInspection().buildVisitor(holder, true)).visitTypeScriptParenthesizedType(parenthesized);
    // The parenthesized conditional type inside the array type gives no problem.
    assertEquals(0, holder.getResults().size());
  }

  @Test
  void parenthesesMayGoOnlyWhereTheInnerExpressionBindsAtLeastAsTightly() {
    // a * (b + c) keeps them, a + (b * c) loses them
    assertFalse(JSParenthesesUtils.canRemoveParentheses(rightOperandInParentheses(JSTokenTypes.MULT, binary(JSTokenTypes.PLUS))));
    assertTrue(JSParenthesesUtils.canRemoveParentheses(rightOperandInParentheses(JSTokenTypes.PLUS, binary(JSTokenTypes.MULT))));
    // same rank on the right: a - (b - c) keeps them, and a + (b + c) too (+ joins strings, which is no associative operation)
    assertFalse(JSParenthesesUtils.canRemoveParentheses(rightOperandInParentheses(JSTokenTypes.MINUS, binary(JSTokenTypes.MINUS))));
    assertFalse(JSParenthesesUtils.canRemoveParentheses(rightOperandInParentheses(JSTokenTypes.PLUS, binary(JSTokenTypes.PLUS))));
    // empty parentheses hold nothing to keep
    JSParenthesizedExpression empty = TestElements.of(JSParenthesizedExpression.class, Map.of());
    // Empty parentheses have no inner expression: they cannot be removed, and stripping them gives
    // null.
    assertFalse(JSParenthesesUtils.canRemoveParentheses(empty));
    assertNull(JSParenthesesUtils.stripParentheses(empty));
  }
}
