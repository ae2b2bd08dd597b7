/*
 * Tests JavaScript editing services, most taken from the plugin descriptor registry by extension
 * point and class: file reference checks, doc comment signature checks and tag editing, the
 * completion settings page, scope-start declarations, the JSX attribute quotes intention, grammar
 * filtering and text extraction, completion ranking words, package.json spell checking and keyword
 * insertion. Inspections run through a visitor built over a fresh ProblemsHolder, with one visit
 * call on an element built from answer maps, and the tests then read the description templates.
 * Elements that refer to each other get mutable maps that are filled in once both exist.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.grazie.text.ProblemFilter;
import com.intellij.grazie.text.RuleGroup;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextProblem;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.lang.javascript.completion.JSCodeCompletionConfigurable;
import com.intellij.lang.javascript.completion.JSKeywordInsertHandlerBase;
import com.intellij.lang.javascript.completion.ml.JSMLContextFeaturesProviderKt;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSSpellcheckerProvider;
import com.intellij.lang.javascript.highlighting.JsProblemFilter;
import com.intellij.lang.javascript.highlighting.PackageJsonSpellcheckerProvider;
import com.intellij.lang.javascript.json.JSONLanguageDialect;
import com.intellij.lang.javascript.highlighting.JsTextExtractor;
import com.intellij.lang.javascript.inspections.JSCommentMatchesSignatureInspection;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.inspections.JSFileReferencesInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.intellij.idea.lang.javascript.intention.react.JSXChangeAttributeQuotesIntention;
import gnu.trove.TIntHashSet;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Checks of the JavaScript editing area (file references in string literals), as the descriptor registers them. */
class EditingInspectionsCompletionAndGrammarTest {

  /** A path segment of the literal over the range [from, to), soft or hard, resolving to a file or to nothing. */
  private static FileReference segment(PsiElement literal, String text, int from, boolean soft, boolean resolves) {
    // The segment covers [from, from + length), so "a.js" at 5 covers 5 to 9. Segments built with
    // the same text and offset have equal ranges, which the tests below use as "one range"; the
    // index within the set is always 0.
    return new FileReference(new FileReferenceSet(text, literal, from), new TextRange(from, from + text.length()), 0, text) {
      @Override
      public boolean isSoft() {
        // Softness is fixed per segment here and not taken from the reference set.
        return soft;
      }

      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        // A resolving segment resolves to the literal itself; the tests depend only on whether the
        // result is empty, not on what the target is.
        return resolves ? new ResolveResult[]{new PsiElementResolveResult(literal)} : ResolveResult.EMPTY_ARRAY;
      }
    };
  }

  /** A string literal of the language whose references are made from it by the function. */
  private static JSLiteralExpression literal(Language language, java.util.function.Function<PsiElement, List<PsiReference>> references) {
    // The map starts with the language only, because the references need the finished literal as
    // their element.
    Map<String, Object> answers = new HashMap<>(Map.of("getLanguage", language));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, answers);
    // The references are added after the literal exists, so getReferences returns segments that
    // point back at this same literal.
    answers.put("getReferences", references.apply(literal).toArray(PsiReference.EMPTY_ARRAY));
    return literal;
  }

  private static List<String> problems(JSFileReferencesInspection inspection, JSLiteralExpression literal) {
    // A new holder per call, so the list holds only what this one literal raised.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)inspection.buildVisitor(holder, true)).visitJSLiteralExpression(literal);
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  @Test
  void unresolvedFileReferenceInALiteralIsReported() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSFileReferencesInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSFileReferencesInspection.class::isInstance)
      .map(JSFileReferencesInspection.class::cast).findFirst().orElseThrow();
    // 'lib/a.js': the folder resolves, the file does not
    List<String> found = problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "lib", 1, false, true), segment(l, "a.js", 5, false, false))));
    // Only the unresolved a.js segment gives a problem; the resolving lib segment adds none.
    assertEquals(1, found.size());
    // The message is only required to contain the file name, and it is also passed as the failure
    // message.
    assertTrue(found.get(0).contains("a.js"), found.get(0));
  }

  @Test
  void aRangeThatOneReferenceResolvesIsNotReported() {
    // A new instance, not the registered one, so the options keep the defaults from the
    // constructor.
    JSFileReferencesInspection inspection = new JSFileReferencesInspection();
    // two hard references on one range, in either order: one resolving settles it
    assertEquals(List.of(), problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "a.js", 1, false, false), segment(l, "a.js", 1, false, true)))));
    // Same pair in the other order: the result must not depend on which reference comes first.
    assertEquals(List.of(), problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "a.js", 1, false, true), segment(l, "a.js", 1, false, false)))));
    // an unresolved hard reference is let off when a soft one on its range resolves
    assertEquals(List.of(), problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "a.js", 1, false, false), segment(l, "a.js", 1, true, true)))));
  }

  @Test
  void softReferencesCountOnlyWhenComplexCasesAreChecked() {
    JSFileReferencesInspection inspection = new JSFileReferencesInspection();
    // Complex cases are ignored by default, so an unresolved soft reference on its own raises
    // nothing.
    assertTrue(inspection.myIgnoreComplexCases);
    assertEquals(List.of(), problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "a.js", 1, true, false)))));
    // With the option off the same soft reference counts, giving exactly one problem.
    inspection.myIgnoreComplexCases = false;
    assertEquals(1, problems(inspection, literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of(
      segment(l, "a.js", 1, true, false)))).size());
  }

  @Test
  void onlyJavaScriptDialectsOutsideEcma4AndTypeScriptCommentsAreChecked() {
    JSLiteralExpression inTypeScript = literal(JavaScriptSupportLoader.TYPESCRIPT, l -> List.of());
    // The reference's element here is the literal, and a TypeScript literal is accepted.
    assertTrue(JSFileReferencesInspection.acceptsReference(segment(inTypeScript, "a.ts", 1, false, false)));
    PsiComment comment = TestElements.of(PsiComment.class, Map.of("getParent", inTypeScript));
    // A comment is judged by the language of its parent, and a comment inside TypeScript is not
    // accepted.
    assertFalse(JSFileReferencesInspection.acceptsReference(segment(comment, "a.ts", 1, false, false)));
    JSLiteralExpression inEcma4 = literal(JavaScriptSupportLoader.ECMA_SCRIPT_L4, l -> List.of());
    // ECMAScript 4 is a JavaScript dialect but is left out.
    assertFalse(JSFileReferencesInspection.acceptsReference(segment(inEcma4, "a.as", 1, false, false)));
    JSLiteralExpression notJavaScript = literal(Language.ANY, l -> List.of());
    // Language.ANY is no JavaScript dialect at all, so it is left out.
    assertFalse(JSFileReferencesInspection.acceptsReference(segment(notJavaScript, "a.js", 1, false, false)));
    // a comment in plain JavaScript is judged by its parent's dialect and checked
    PsiComment jsComment = TestElements.of(PsiComment.class, Map.of("getParent", literal(JavaScriptSupportLoader.ECMA_SCRIPT_6, l -> List.of())));
    assertTrue(JSFileReferencesInspection.acceptsReference(segment(jsComment, "a.js", 1, false, false)));
  }

  /** The tags of a doc comment standing in the text at the offsets where their texts are found. */
  private static JSDocTag[] tags(String text, String... tagTexts) {
    List<JSDocTag> tags = new java.util.ArrayList<>();
    for (String tagText : tagTexts) {
      // indexOf finds the first match, so each tag text must occur only once in text; "@param a"
      // in "@param a @param {number} c" covers 0 to 8.
      int start = text.indexOf(tagText);
      tags.add(TestElements.of(JSDocTag.class, Map.of("getText", tagText, "getTextRange", new TextRange(start, start + tagText.length()),
                                                      "getNode", TestElements.of(ASTNode.class, Map.of()))));
    }
    return tags.toArray(new JSDocTag[0]);
  }

  /** A function with the named parameters. */
  private static JSFunctionExpression function(Map<String, Object> answers, String... parameterNames) {
    // Each parameter answers only its name, which is all the signature check compares.
    JSParameter[] parameters = java.util.Arrays.stream(parameterNames)
      .map(name -> TestElements.of(JSParameter.class, Map.of("getName", name))).toArray(JSParameter[]::new);
    // The caller's map is copied because it may be an immutable Map.of, and getParameterVariables
    // has to be added.
    Map<String, Object> all = new HashMap<>(answers);
    all.put("getParameterVariables", parameters);
    return TestElements.of(JSFunctionExpression.class, all);
  }

  /** The problems the descriptor's check reports on a doc comment followed by the element. */
  private static List<String> signatureProblems(PsiElement following, String... tagTexts) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSCommentMatchesSignatureInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSCommentMatchesSignatureInspection.class::isInstance)
      .map(JSCommentMatchesSignatureInspection.class::cast).findFirst().orElseThrow();
    // Whitespace sits between the comment and the element, as in source text, so the check has to
    // step past it to find what is documented.
    PsiWhiteSpace space = TestElements.of(PsiWhiteSpace.class, Map.of("getNextSibling", following));
    // The tags are placed in their texts joined by single spaces, which gives each tag its own
    // range.
    JSDocComment comment = TestElements.of(JSDocComment.class, Map.of("getTags", tags(String.join(" ", tagTexts), tagTexts),
                                                                       "getNextSibling", space));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)inspection.buildVisitor(holder, true)).visitJSDocComment(comment);
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  /**
   * c is described but missing and b is present but not described; the problem about c is reported
   * before the one about b.
   */
  @Test
  void paramTagsThatDoNotMatchTheParametersAreReported() {
    // /** @param a @param c */ function f(a, b) {}
    assertEquals(List.of("The doc comment describes a parameter 'c' the function does not have",
                         "Parameter 'b' is not described in the doc comment"),
                 signatureProblems(function(Map.of(), "a", "b"), "@param a", "@param {number} c"));
  }

  @Test
  void optionalAndPropertyTagsNameTheirParameterAndOtherTagsAreNoParams() {
    // a.x describes a property of a, [b] and [c=1] name the optional b and c, and @return is no
    // param tag, so every parameter is described and none is extra.
    assertEquals(List.of(), signatureProblems(function(Map.of(), "a", "b", "c"),
                                              "@param {Object} a", "@param a.x", "@param [b]", "@param {number} [c=1]", "@return {number}"));
    // a param tag without a name describes no parameter
    assertEquals(List.of("The doc comment describes a parameter 'without name' the function does not have"),
                 signatureProblems(function(Map.of()), "@param {number}"));
  }

  @Test
  void theCommentDocumentsTheFunctionADeclarationHoldsAndNothingElse() {
    // /** @param a */ var f = function(b) {};
    JSVariable variable = TestElements.of(JSVariable.class, Map.of("getInitializer", function(Map.of(), "b")));
    JSVarStatement declaration = TestElements.of(JSVarStatement.class, Map.of("getVariables", new JSVariable[]{variable}));
    // Two problems: a is described but missing, and b, the function's parameter, is not described.
    assertEquals(2, signatureProblems(declaration, "@param a").size());
    // /** @param a */ var x = 1;
    JSVariable notAFunction = TestElements.of(JSVariable.class, Map.of());
    // A variable with no function initializer leaves no signature to compare, so nothing is
    // reported.
    assertEquals(List.of(), signatureProblems(TestElements.of(JSVarStatement.class, Map.of("getVariables", new JSVariable[]{notAFunction})),
                                              "@param a"));
  }

  @Test
  void docCommentTagsAreRemovedAddedAndUpdatedInTheText() {
    String text = "  /**\n   * Sums.\n   * @param a\n   * @type {string}\n   */\n  function f(b) {}\n";
    Document document = new DocumentImpl(text);
    // The comment's range starts at 2, after the two-space indent, and ends just past the closing
    // star and slash.
    JSDocComment comment = TestElements.of(JSDocComment.class, Map.of(
      "getText", text.substring(2, text.indexOf("*/") + 2), "getTextRange", new TextRange(2, text.indexOf("*/") + 2),
      "getTags", tags(text, "@param a", "@type {string}")));
    // The function finds its comment through getPrevSibling, across the whitespace, the reverse of
    // the path signatureProblems builds.
    PsiWhiteSpace space = TestElements.of(PsiWhiteSpace.class, Map.of("getPrevSibling", comment));
    JSFunction function = function(Map.of("getPrevSibling", space));
    // Tag indices count from 0 in getTags order: 0 is "@param a", which is removed, and 1 is
    // "@type {string}", whose type becomes {number}.
    TIntHashSet remove = new TIntHashSet(new int[]{0});
    gnu.trove.TIntObjectHashMap<String> update = new gnu.trove.TIntObjectHashMap<>();
    update.put(1, "{number}");
    // "param b" is a new tag; the expected text shows it after the kept tags, with the same
    // three-space-star line prefix.
    JSDocumentationUtils.createOrUpdateTagsInDocComment(function, document, List.of("param b"), update, remove);
    assertEquals("  /**\n   * Sums.\n   * @type {number}\n   * @param b\n   */\n  function f(b) {}\n", document.getText());

    // a function without a doc comment gets one, indented as its line
    Document bare = new DocumentImpl("x();\n    function g() {}\n");
    // "x();\n" is 5 characters and four spaces follow, so the function starts at 9, and "function
    // g() {}" is 15 characters long, so it ends at 24.
    JSFunction g = function(Map.of("getTextRange", new TextRange(9, 24)));
    // With no update map and no remove set, the only change is adding the tag.
    JSDocumentationUtils.createOrUpdateTagsInDocComment(g, bare, List.of("return {number}"), null, null);
    // The new comment opens at the function's four-space indent, and each line after it has one
    // more space before the star.
    assertEquals("x();\n    /**\n     * @return {number}\n     */\n    function g() {}\n", bare.getText());
  }

  @Test
  void completionSettingsPageOffersTheCompletionOptionsInOrder() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSCodeCompletionConfigurable page = registry.getExtensions("com.intellij.applicationConfigurable").stream()
      .map(registry::getInstance).filter(JSCodeCompletionConfigurable.class::isInstance)
      .map(JSCodeCompletionConfigurable.class::cast).findFirst().orElseThrow();
    // The page is expected to be titled JavaScript.
    assertEquals("JavaScript", page.getDisplayName());
    List<String> options = new java.util.ArrayList<>();
    // Only the direct children of the created component are scanned, and only check boxes are
    // kept, in child order.
    for (java.awt.Component component : ((java.awt.Container)page.createComponent()).getComponents()) {
      if (component instanceof javax.swing.JCheckBox box) options.add(box.getText());
    }
    assertEquals(List.of("Only type-based completion", "Complete members of nullable values with optional chaining",
                         "Complete overrides of base class members", "Suggest variable names", "Suggest field names",
                         "Suggest variable names from types"), options);
  }

  /** The var statements the descriptor's check reports in function() { var a; var b; f(); var c; }, by name. */
  private static List<String> misplacedDeclarations(boolean singleVarStatement) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSDeclarationsAtScopeStartInspection registered = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSDeclarationsAtScopeStartInspection.class::isInstance)
      .map(JSDeclarationsAtScopeStartInspection.class::cast).findFirst().orElseThrow();
    // A new instance is used for the single-statement case; the registered one is used otherwise,
    // with the option then set to false on it.
    JSDeclarationsAtScopeStartInspection inspection = singleVarStatement ? new JSDeclarationsAtScopeStartInspection() : registered;
    inspection.myMakeSingleVarStatement = singleVarStatement;
    Map<String, Object> bodyAnswers = new HashMap<>();
    JSBlockStatement body = TestElements.of(JSBlockStatement.class, bodyAnswers);
    // The function's first child is the body, and the body's parent is the function, so the check
    // can go either way between them.
    JSFunction function = TestElements.of(JSFunction.class, Map.of("getFirstChild", body));
    bodyAnswers.put("getParent", function);
    List<Map<String, Object>> answers = new java.util.ArrayList<>();
    List<JSStatement> statements = new java.util.ArrayList<>();
    // "f()" ends in a parenthesis and becomes an expression statement; the other names become var
    // statements.
    for (String name : List.of("a", "b", "f()", "c")) {
      Map<String, Object> statementAnswers = new HashMap<>(Map.of("getParent", body));
      answers.add(statementAnswers);
      statements.add(name.endsWith(")") ? TestElements.of(JSExpressionStatement.class, statementAnswers)
                                        : TestElements.of(JSVarStatement.class, statementAnswers));
    }
    // Links a to b to f() to c as next siblings, and c is given no next sibling.
    for (int i = 0; i + 1 < statements.size(); i++) answers.get(i).put("getNextSibling", statements.get(i + 1));
    bodyAnswers.put("getFirstChild", statements.get(0));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    List<String> reported = new java.util.ArrayList<>();
    // Each var statement is visited on its own, and its name is recorded when the holder grew, so
    // the names follow statement order.
    for (JSStatement statement : statements) {
      if (!(statement instanceof JSVarStatement declaration)) continue;
      int before = holder.getResults().size();
      visitor.visitJSVarStatement(declaration);
      if (holder.getResults().size() > before) reported.add(List.of("a", "b", "f()", "c").get(statements.indexOf(statement)));
    }
    // All problems carry the same description, whichever statement raised them.
    holder.getResults().forEach(problem -> assertEquals("Declaration is not at scope start", problem.getDescriptionTemplate()));
    return reported;
  }

  @Test
  void declarationsAfterOtherStatementsOfTheFunctionAreReported() {
    // Without the option only c, which follows the call f(), is out of place.
    assertEquals(List.of("c"), misplacedDeclarations(false));
    // with one var statement wanted, every declaration but the first statement is reported
    assertEquals(List.of("b", "c"), misplacedDeclarations(true));
  }

  /** The nodes of the types, each with its text, as a chain of siblings; the first is returned (null for none). */
  private static ASTNode siblings(Object... typesAndTexts) {
    // Pairs are read from the last to the first, so each node can be given its next node once that
    // has been built. With no pairs the loop does not run and null is returned; for
    // (A,"\"",B,"abc",C,"\"") the chain is A to B to C.
    ASTNode next = null;
    for (int i = typesAndTexts.length - 2; i >= 0; i -= 2) {
      Map<String, Object> answers = new HashMap<>(Map.of("getElementType", typesAndTexts[i], "getText", typesAndTexts[i + 1]));
      // The last node has no getTreeNext answer.
      if (next != null) answers.put("getTreeNext", next);
      next = TestElements.of(ASTNode.class, answers);
    }
    return next;
  }

  /** A JSX attribute value whose first child is the element and whose node has the child nodes. */
  private static JSXmlAttributeValueImpl attributeValue(PsiElement firstChild, Object... childTypesAndTexts) {
    Map<String, Object> nodeAnswers = new HashMap<>(Map.of("getElementType", XmlElementType.XML_ATTRIBUTE_VALUE));
    ASTNode children = siblings(childTypesAndTexts);
    // With no child pairs the node gets no getFirstChildNode answer.
    if (children != null) nodeAnswers.put("getFirstChildNode", children);
    ASTNode node = TestElements.of(ASTNode.class, nodeAnswers);
    // Only getFirstChild and getNode are overridden, so the intention reads the given first child
    // and node.
    return new JSXmlAttributeValueImpl() {
      @Override
      public PsiElement getFirstChild() {
        return firstChild;
      }

      @Override
      public ASTNode getNode() {
        return node;
      }
    };
  }

  /** Whether the descriptor's intention is offered at a token inside the value, in a file of the language; and the text it then shows. */
  private static String offeredText(JSXChangeAttributeQuotesIntention intention, JSXmlAttributeValueImpl value, Language language) {
    // The token sits inside the value in a JS file; its language is the one under test, and it is
    // valid and writable, so only the value and the language decide whether the intention is
    // offered.
    PsiElement token = TestElements.of(PsiElement.class, Map.of("getParent", value, "getContainingFile", TestElements.of(JSFile.class, Map.of()),
                                                                "getLanguage", language, "isValid", true, "isWritable", true));
    // No editor is passed; the text is read only when the intention is available, and null means
    // it was not offered.
    return intention.isAvailable(ProjectManager.getInstance().getDefaultProject(), null, token) ? intention.getText() : null;
  }

  @Test
  void jsxAttributeValueInQuotesIsOfferedToBeWrappedInBraces() throws Exception {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSXChangeAttributeQuotesIntention intention = registry.getExtensions("com.intellij.intentionAction").stream()
      .map(registry::getInstance).filter(JSXChangeAttributeQuotesIntention.class::isInstance)
      .map(JSXChangeAttributeQuotesIntention.class::cast).findFirst().orElseThrow();
    PsiElement text = TestElements.of(PsiElement.class, Map.of());
    // attr="abc"
    JSXmlAttributeValueImpl quoted = attributeValue(text, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, "\"",
                                                    XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, "abc", XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, "\"");
    assertEquals("Wrap attribute value with braces", offeredText(intention, quoted, JavaScriptSupportLoader.JSX_HARMONY));
    // getNewAttributeValue is private, so it is reached by reflection.
    java.lang.reflect.Method newValue = JSXChangeAttributeQuotesIntention.class.getDeclaredMethod("getNewAttributeValue", PsiElement.class);
    newValue.setAccessible(true);
    // The quoted abc keeps its double quotes inside the braces.
    assertEquals("{\"abc\"}", newValue.invoke(intention, quoted));
    // attr='' has no text to keep: it becomes {} and the action says it replaces the value
    JSXmlAttributeValueImpl empty = attributeValue(text, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, "'",
                                                   XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, "'");
    assertEquals("Replace attribute value with braces", offeredText(intention, empty, JavaScriptSupportLoader.JSX_HARMONY));
    assertEquals("{}", newValue.invoke(intention, empty));
    // attr={x} is in braces already; outside JSX (plain TypeScript) nothing is offered
    assertNull(offeredText(intention, attributeValue(TestElements.of(JSEmbeddedContent.class, Map.of())), JavaScriptSupportLoader.JSX_HARMONY));
    // The same quoted value in a TypeScript file is not offered.
    assertNull(offeredText(intention, quoted, JavaScriptSupportLoader.TYPESCRIPT));
  }

  private static TextProblem grammarProblem(TextContent.TextDomain domain, RuleGroup ruleGroup) {
    // Only getText and fitsGroup are given, and the text is a lambda that yields only its domain.
    return new TextProblem() {
      @Override
      public @NotNull TextContent getText() {
        return () -> domain;
      }

      @Override
      public boolean fitsGroup(@NotNull RuleGroup group) {
        // Groups are compared by identity, so a problem fits only the one group it was made with.
        return group == ruleGroup;
      }
    };
  }

  @Test
  void grammarProblemsOfLiteralRulesInLiteralsAndOfCasingInDocumentationAreIgnored() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    ProblemFilter filter = registry.getExtensions("com.intellij.grazie.problemFilter").stream()
      .map(registry::getInstance).filter(JsProblemFilter.class::isInstance).map(ProblemFilter.class::cast).findFirst().orElseThrow();
    // Problems are ignored only for the two matching pairs: literal rules in literals and casing
    // in documentation.
    assertTrue(filter.shouldIgnore(grammarProblem(TextContent.TextDomain.LITERALS, RuleGroup.LITERALS)));
    assertTrue(filter.shouldIgnore(grammarProblem(TextContent.TextDomain.DOCUMENTATION, RuleGroup.CASING)));
    // The crossed pairs, and casing in ordinary comments, are kept.
    assertFalse(filter.shouldIgnore(grammarProblem(TextContent.TextDomain.LITERALS, RuleGroup.CASING)));
    assertFalse(filter.shouldIgnore(grammarProblem(TextContent.TextDomain.DOCUMENTATION, RuleGroup.LITERALS)));
    assertFalse(filter.shouldIgnore(grammarProblem(TextContent.TextDomain.COMMENTS, RuleGroup.CASING)));
  }

  @Test
  void grammarTextOfDocCommentsCommentsAndLiteralsIsReadInTheirDomains() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JsTextExtractor extractor = registry.getExtensions("com.intellij.grazie.textExtractor").stream()
      .map(registry::getInstance).filter(JsTextExtractor.class::isInstance).map(JsTextExtractor.class::cast).findFirst().orElseThrow();
    // All domains are allowed, so the domain returned depends only on the element.
    java.util.Set<TextContent.TextDomain> all = java.util.EnumSet.allOf(TextContent.TextDomain.class);
    java.util.function.Function<PsiElement, TextContent.TextDomain> domain = element -> {
      TextContent content = extractor.buildTextContent(element, all);
      // An element the extractor does not handle gives null content, which maps to null here.
      return content == null ? null : content.getDomain();
    };
    assertEquals(TextContent.TextDomain.DOCUMENTATION, domain.apply(TestElements.of(JSDocComment.class, Map.of())));
    ASTNode blockNode = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.C_STYLE_COMMENT));
    // A block comment and a comment with no node answer are both read as comments.
    assertEquals(TextContent.TextDomain.COMMENTS, domain.apply(TestElements.of(PsiComment.class, Map.of("getNode", blockNode))));
    assertEquals(TextContent.TextDomain.COMMENTS, domain.apply(TestElements.of(PsiComment.class, Map.of())));
    assertEquals(TextContent.TextDomain.LITERALS, domain.apply(TestElements.of(JSLiteralExpression.class, Map.of())));
    // A function is not read as text for grammar checking.
    assertNull(domain.apply(TestElements.of(JSFunction.class, Map.of())));
  }

  @Test
  void completionRankingReadsTheWordsOfTheNamespacesATypeNames() {
    // the last part of a qualified name, split at underscores and case changes
    assertEquals(List.of("foo", "bar", "baz"), JSMLContextFeaturesProviderKt.wordsFromQualifiedName("a.b.fooBar_baz"));
    JSNamespace widget = TestElements.of(JSNamespace.class, Map.of("getTypeText", "ui.MyWidget"));
    JSNamespace item = TestElements.of(JSNamespace.class, Map.of("getTypeText", "ListItem"));
    // The union holds a namespace type, a wrapper around a second one, and a type with no
    // namespace.
    JSType union = TestElements.of(JSUnionOrIntersectionType.class, Map.of("getTypes", List.of(
      widget, TestElements.of(JSWrapperType.class, Map.of("getOriginalType", item)), TestElements.of(JSType.class, Map.of()))));
    // ui is dropped from ui.MyWidget, the wrapper is unwrapped to ListItem, and the last type adds
    // no words.
    assertEquals(List.of("my", "widget", "list", "item"), JSMLContextFeaturesProviderKt.identifiersFromType(union));
  }

  @Test
  void namesInPackageJsonAreNotSpellChecked() {
    // The provider is looked up through the extension point list and not through the descriptor
    // registry.
    JSSpellcheckerProvider provider = JSSpellcheckerProvider.EP.getExtensionList().stream()
      .filter(PackageJsonSpellcheckerProvider.class::isInstance).findFirst().orElseThrow();
    java.util.function.BiFunction<Language, String, Object> tokenizer = (language, name) -> provider.getTokenizer(
      TestElements.of(PsiElement.class, Map.of("getContainingFile", TestElements.of(com.intellij.psi.PsiFile.class,
                                                                                     Map.of("getLanguage", language, "getName", name)))));
    // Only package.json in JSON gets the empty tokenizer, which means its names are not spell
    // checked.
    assertSame(com.intellij.spellchecker.tokenizer.SpellcheckingStrategy.EMPTY_TOKENIZER, tokenizer.apply(JSONLanguageDialect.JSON, "package.json"));
    // Other JSON files, and a package.json that is not in JSON, get null from this provider.
    assertNull(tokenizer.apply(JSONLanguageDialect.JSON, "tsconfig.json"));
    assertNull(tokenizer.apply(JavaScriptSupportLoader.ECMA_SCRIPT_6, "package.json"));
    // An element with no containing file also gets null.
    assertNull(provider.getTokenizer(TestElements.of(PsiElement.class, Map.of())));
  }

  /** A keyword insert handler that starts no template, to reach the rules its base gives every keyword handler. */
  private static final class KeywordHandler extends JSKeywordInsertHandlerBase {
    /**
     * Returning null means this handler starts no template.
     */
    @Override
    protected com.intellij.codeInsight.template.Template applyAndCreateTemplate(InsertionContext context, com.intellij.psi.PsiFile file,
                                                                                 PsiElement at) {
      return null;
    }

    static boolean appended(PsiElement at, String keyword) {
      // These static wrappers give the test access to the base class's protected helpers.
      return isKeywordWithIdentifierAppended(at, keyword);
    }

    static void spaceIfNeeded(PsiElement at, InsertionContext context) {
      insertWhitespaceIfNeeded(at, context);
    }
  }

  @Test
  void insertedKeywordsGetOneSpaceAndAnIdentifierTypedOnIsNoticed() {
    ASTNode identifier = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.IDENTIFIER));
    // The identifier "ifx" begins with "if", so an identifier was typed straight on after the
    // keyword.
    assertTrue(KeywordHandler.appended(TestElements.of(PsiElement.class, Map.of("getNode", identifier, "getText", "ifx")), "if"));
    assertFalse(KeywordHandler.appended(TestElements.of(PsiElement.class, Map.of("getNode", identifier, "getText", "x")), "if"));
    ASTNode keyword = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.IF_KEYWORD));
    // The keyword token itself does not count as an appended identifier, and neither does a null
    // element.
    assertFalse(KeywordHandler.appended(TestElements.of(PsiElement.class, Map.of("getNode", keyword, "getText", "if")), "if"));
    assertFalse(KeywordHandler.appended(null, "if"));

    // "return|": a space is typed at the caret; "return| x" already has one
    Document document = new DocumentImpl("return");
    // The caret at 6 is the end of "return".
    com.intellij.openapi.editor.CaretModel caret = TestElements.of(com.intellij.openapi.editor.CaretModel.class, Map.of("getOffset", 6));
    com.intellij.openapi.editor.Editor editor = TestElements.of(com.intellij.openapi.editor.Editor.class,
                                                                 Map.of("getDocument", document, "getCaretModel", caret));
    InsertionContext context = new InsertionContext(ProjectManager.getInstance().getDefaultProject(), editor);
    // An element with no next sibling gets one space inserted at the caret.
    KeywordHandler.spaceIfNeeded(TestElements.of(PsiElement.class, Map.of()), context);
    assertEquals("return ", document.getText());
    ASTNode space = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.WHITE_SPACE));
    // When the next sibling is a whitespace token, nothing is inserted and the text stays the
    // same.
    KeywordHandler.spaceIfNeeded(TestElements.of(PsiElement.class, Map.of("getNextSibling", TestElements.of(PsiElement.class, Map.of("getNode", space)))),
                                 context);
    assertEquals("return ", document.getText());
  }
}
