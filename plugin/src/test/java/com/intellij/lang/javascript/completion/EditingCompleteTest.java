/*
 * Checks pieces the plugin registers for JavaScript completion: the popup policy for typing in
 * strings, the keyword variants at the start of a case clause, the contributor that completes node
 * module names in from clauses, and the ML element feature provider named js. PSI is built with
 * TestElements.of from method-name maps, linked through answers such as getParent and
 * getNextSibling into the shape each piece walks. Registered extensions are looked up by class or
 * name, so a missing registration fails the lookup with NoSuchElementException.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.ml.ContextFeatures;
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider;
import com.intellij.codeInsight.completion.ml.MLFeatureValue;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.typescript.completion.TypeScriptExternalModuleCompletionContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Completion in JavaScript: whether typing opens the completion popup by itself. */
class EditingCompleteTest {
  private static <T> T element(Class<T> type, Object... answers) {
    Map<String, Object> map = new HashMap<>();
    // Answers come as method name, value pairs. An odd count fails on answers[i + 1], and a name
    // that is not a String fails the cast.
    for (int i = 0; i < answers.length; i += 2) map.put((String)answers[i], answers[i + 1]);
    return TestElements.of(type, map);
  }

  /** A quoted string literal with the parent. */
  private static JSLiteralExpression literalIn(PsiElement parent) {
    return element(JSLiteralExpression.class, "isQuotedLiteral", true, "getParent", parent);
  }

  /** The popup policies the descriptor registers for JavaScript. */
  private static CompletionConfidence policy() {
    // Reads the completion.confidence extension point for JavaScript and keeps the first
    // JSAutoCompletionPopupPolicy; if none is registered, this ends in NoSuchElementException.
    List<CompletionConfidence> all =
      new LanguageExtension<CompletionConfidence>("com.intellij.completion.confidence").allForLanguage(JavascriptLanguage.INSTANCE);
    return all.stream().filter(JSAutoCompletionPopupPolicy.class::isInstance).findFirst().orElseThrow();
  }

  private static ThreeState skip(PsiElement context) {
    // Only the context varies between calls; the file is an element with no answers and the offset
    // is 0.
    return policy().shouldSkipAutopopup(context, element(PsiFile.class), 0);
  }

  @Test
  void aStringOpensThePopupOnlyWhereItNamesSomething() {
    // var x = "|": a plain string keeps the popup closed
    assertEquals(ThreeState.YES, skip(literalIn(element(JSVariable.class))));
    // f("|") and a["|"]: arguments and property keys leave the choice to others
    assertEquals(ThreeState.UNSURE, skip(literalIn(element(JSArgumentList.class))));
    assertEquals(ThreeState.UNSURE, skip(literalIn(element(JSIndexedPropertyAccessExpression.class))));
  }

  @Test
  void aStringComparedWithTypeofOpensThePopupOnEitherSide() {
    JSPrefixExpression typeofX = element(JSPrefixExpression.class, "getOperationSign", JSTokenTypes.TYPEOF_KEYWORD);
    Map<String, Object> answers = new HashMap<>();
    // The map is filled after the comparison exists because the literal's parent must be that
    // comparison. The operands are then swapped in the same map between asserts, so each assert
    // sees only the operands set just before it.
    JSBinaryExpression comparison = TestElements.of(JSBinaryExpression.class, answers);
    JSLiteralExpression literal = literalIn(comparison);
    // typeof x === "|"
    answers.put("getLOperand", typeofX);
    answers.put("getROperand", literal);
    assertEquals(ThreeState.UNSURE, skip(literal));
    // "|" === typeof x
    answers.put("getLOperand", literal);
    answers.put("getROperand", typeofX);
    assertEquals(ThreeState.UNSURE, skip(literal));
    // "|" === x: no typeof, the popup stays closed
    answers.put("getROperand", element(JSExpression.class));
    // The left operand is still the literal set for the case above; only the right side loses its
    // typeof.
    assertEquals(ThreeState.YES, skip(literal));
  }

  /** The lookup strings of the keywords offered at the position, sorted. */
  private static List<String> keywordsAt(PsiElement position) {
    // Sorting makes the comparison independent of the order in which the provider returns
    // keywords.
    return Arrays.stream(JSKeywordsCompletionProvider.getDefaultKeywordVariants(position)).map(LookupElement::getLookupString).sorted().toList();
  }

  @Test
  void theStartOfACaseClauseOffersOnlyCaseAndDefault() {
    ASTNode identifier = element(ASTNode.class, "getElementType", JSTokenTypes.IDENTIFIER);
    Map<String, Object> caret = new HashMap<>();
    caret.put("getNode", identifier);
    PsiElement position = TestElements.of(PsiElement.class, caret);
    // switch (x) { | : only whitespace and an error element stand before the caret, which counts as the start
    PsiElement error = element(PsiErrorElement.class, "getNextSibling", position);
    PsiElement space = element(PsiWhiteSpace.class, "getNextSibling", error);
    // The caret's parent is set last because the sibling chain it starts ends back at this
    // position: the case clause's first child is whitespace, its next sibling is the error
    // element, and the next sibling after that is the caret.
    caret.put("getParent", element(JSCaseClause.class, "getFirstChild", space));
    assertEquals(List.of("case", "default"), keywordsAt(position));
    // in a comment nothing is offered
    PsiComment comment = element(PsiComment.class, "getNode", identifier);
    // Here the caret's own parent is the comment, and the result is an empty list instead of the
    // case keywords.
    assertEquals(List.of(), keywordsAt(element(PsiElement.class, "getParent", comment, "getNode", identifier)));
  }

  /** What the registered module-path contributor offers in from '<typed>' when the node module reference has the variants. */
  private static List<LookupElement> modulePathVariants(String typed, Object... variants) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Maps each registered completion.contributor extension to its instance through the registry
    // and keeps the first TypeScriptExternalModuleCompletionContributor.
    CompletionContributor contributor = registry.getExtensions("com.intellij.completion.contributor").stream()
      .map(registry::getInstance).filter(TypeScriptExternalModuleCompletionContributor.class::isInstance)
      .map(CompletionContributor.class::cast).findFirst().orElseThrow();
    ES6FromClause fromClause = element(ES6FromClause.class, "getText", typed);
    // The reference's variants are exactly the given objects, so values that are not lookup items,
    // such as plain strings, can be mixed in. The from clause's text is the typed text.
    TypeScriptNodeReference reference = new TypeScriptNodeReference(fromClause, typed, 0) {
      @Override
      public Object[] getVariants() {
        return variants;
      }
    };
    // The only path from the position to the reference runs through the position's
    // getContainingFile and the file's findReferenceAt.
    PsiFile file = element(PsiFile.class, "findReferenceAt", reference);
    ASTNode identifier = element(ASTNode.class, "getElementType", JSTokenTypes.IDENTIFIER);
    PsiElement position = element(PsiElement.class, "getContainingFile", file, "getNode", identifier);
    List<LookupElement> offered = new ArrayList<>();
    // Collects each added element in order, so both the count and the order can be checked.
    contributor.fillCompletionVariants(new CompletionParameters(position, file, 1), new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
        offered.add(element);
      }
    });
    return offered;
  }

  @Test
  void aNodeModuleNameIsCompletedWithTheModulesTheReferenceOffers() {
    // The variants are one lookup item and one plain string; the count below shows that the string
    // is dropped.
    List<LookupElement> offered = modulePathVariants("lod", LookupElementBuilder.create("lodash"), "not an item");
    // only the items are offered, each marked with the TypeScript icon
    assertEquals(1, offered.size());
    assertEquals("lodash", offered.get(0).getLookupString());
    assertSame(TypeScriptFileType.INSTANCE.getIcon(), ((LookupElementBuilder)offered.get(0)).getIcon());
    // a path (with '/') is no node module name: nothing from the module list
    assertTrue(modulePathVariants("./lod", LookupElementBuilder.create("lodash")).isEmpty());
  }

  /** The ranking features the registered provider gives the item at `var <variable> = x|` in a file of the language. */
  private static Map<String, MLFeatureValue> features(com.intellij.lang.Language language, String variable, LookupElement item) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Keeps the first registered element feature provider whose name is js, checking the type
    // before the name.
    ElementFeatureProvider provider = registry.getExtensions("com.intellij.completion.ml.elementFeatures").stream()
      .map(registry::getInstance).filter(ElementFeatureProvider.class::isInstance)
      .map(ElementFeatureProvider.class::cast).filter(p -> "js".equals(p.getName())).findFirst().orElseThrow();
    // The position's parent is a reference whose parent is the declared variable, all in the same
    // language, which is the shape of x in var userName = x.
    JSVariable declared = element(JSVariable.class, "getName", variable, "getLanguage", language);
    JSReferenceExpression reference = element(JSReferenceExpression.class, "getParent", declared, "getLanguage", language);
    PsiElement position = element(PsiElement.class, "getParent", reference, "getLanguage", language);
    // The file and the context features have no answers; only the language, the variable name and
    // the item vary between calls.
    CompletionLocation location = new CompletionLocation(new CompletionParameters(position, element(PsiFile.class), 1));
    return provider.calculateFeatures(item, location, element(ContextFeatures.class));
  }

  @Test
  void anItemRanksByTheWordsItSharesWithTheVariableItInitializes() {
    // The same target element backs every item that has one, so only the lookup strings differ.
    PsiElement target = element(PsiElement.class);
    // var userName = x|: all words of userName, half of those of userId, none of count
    assertEquals("1.0", String.valueOf(features(JavaScriptSupportLoader.TYPESCRIPT, "userName",
                                                LookupElementBuilder.create(target, "userName")).get("initialized_name_similarity")));
    // user_name splits into the same words as userName, user and name. userId has user and id, so
    // one of its two words is shared, giving 0.5.
    assertEquals("0.5", String.valueOf(features(JavaScriptSupportLoader.TYPESCRIPT, "user_name",
                                                LookupElementBuilder.create(target, "userId")).get("initialized_name_similarity")));
    assertEquals("0.0", String.valueOf(features(JavaScriptSupportLoader.TYPESCRIPT, "userName",
                                                LookupElementBuilder.create(target, "count")).get("initialized_name_similarity")));
    // no model ranks plain JavaScript, and an item of no element has nothing to compare
    assertTrue(features(JavaScriptSupportLoader.ECMA_SCRIPT_6, "userName", LookupElementBuilder.create(target, "userName")).isEmpty());
    // LookupElementBuilder.create with only a string gives an item with no PSI element, so the
    // feature map comes back empty.
    assertTrue(features(JavaScriptSupportLoader.TYPESCRIPT, "userName", LookupElementBuilder.create("userName")).isEmpty());
  }
}
