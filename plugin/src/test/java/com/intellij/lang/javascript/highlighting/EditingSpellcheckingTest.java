package com.intellij.lang.javascript.highlighting;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Which JavaScript text the spellchecker reads, through the registered spellchecking strategy. */
class EditingSpellcheckingTest {
  /**
   * Takes the first spellchecker.support extension whose language attribute is "JavaScript" and
   * instantiates it; orElseThrow fails the test when none is registered.
   */
  private static JSSpellcheckingStrategy strategy() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return (JSSpellcheckingStrategy)registry.getExtensions("com.intellij.spellchecker.support").stream()
      .filter(r -> "JavaScript".equals(r.attributes.get("language")))
      .map(registry::getInstance).findFirst().orElseThrow();
  }

  /** A PSI element of the given type with the given answers; other default methods run as written. */
  private static <T extends PsiElement> T psi(Class<T> type, PsiElement parent, Map<String, Object> answers) {
    // Copied into a HashMap because getParent is always put, and the parent may be null.
    Map<String, Object> all = new HashMap<>(answers);
    all.put("getParent", parent);
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        // Identity equality, identity hash and the type's simple name keep the proxies usable in
        // collections and readable in failure messages.
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return type.getSimpleName();
      }
      // Map answers are checked before default methods, so a test can replace a default method's
      // body.
      if (all.containsKey(method.getName())) return all.get(method.getName());
      // A default method runs its own code against the proxy, so any calls it makes come back to
      // these answers.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      // Any other method answers false when it returns boolean and null otherwise.
      return method.getReturnType() == boolean.class ? false : null;
    }));
  }

  private static JSLiteralExpression literal(String text, PsiElement parent) {
    // Only text that starts with a single quote counts as quoted, so "12345" reads as unquoted.
    return psi(JSLiteralExpression.class, parent, Map.of("getText", text, "isQuotedLiteral", text.startsWith("'")));
  }

  private static List<String> tokens(Tokenizer tokenizer, PsiElement element) {
    List<String> out = new ArrayList<>();
    //noinspection unchecked
    tokenizer.tokenize(element, new TokenConsumer() {
      @Override
      public void consumeToken(@NotNull PsiElement e, @NotNull String text, boolean useRename, int offset, @NotNull TextRange range,
                               @NotNull Splitter splitter) {
        // Only the range's part of the text is recorded, placed at the token offset plus the range
        // start; for "'helo wrld'" the range starts after the opening quote, which gives "helo
        // wrld@1".
        out.add(range.substring(text) + "@" + (offset + range.getStartOffset()));
      }
    });
    return out;
  }

  @Test
  void aQuotedLiteralIsCheckedInsideItsQuotes() {
    JSLiteralExpression literal = literal("'helo wrld'", null);
    Tokenizer tokenizer = strategy().getTokenizer(literal);
    assertInstanceOf(JSSpellcheckingStrategy.JSLiteralTokenizer.class, tokenizer);
    assertEquals(List.of("helo wrld@1"), tokens(tokenizer, literal));
    // too short or not quoted: nothing is read
    assertEquals(List.of(), tokens(tokenizer, literal("''", null)));
    assertEquals(List.of(), tokens(tokenizer, literal("12345", null)));
  }

  @Test
  void aQuotedPropertyNameThatIsAnIdentifierIsReadInsideItsQuotes() {
    PsiElement name = psi(PsiElement.class, null, Map.of("getText", "'helloWrld'"));
    // This node answers a no-argument getPsi with the quoted name element and sends every other
    // call to the interface's default code.
    ASTNode node = (ASTNode)Proxy.newProxyInstance(ASTNode.class.getClassLoader(), new Class<?>[]{ASTNode.class},
      (proxy, method, args) -> "getPsi".equals(method.getName()) && args == null ? name : InvocationHandler.invokeDefault(proxy, method, args));
    // The same expectation holds for a JavaScript property and for a TypeScript property
    // signature.
    for (Class<? extends JSNamedElement> type : List.of(JSProperty.class, TypeScriptPropertySignature.class)) {
      // findNameIdentifier answers with the node and getNameIdentifier with the name element
      // itself.
      JSNamedElement property = psi(type, null, Map.of("findNameIdentifier", node, "getNameIdentifier", name));
      // 'helloWrld' is an identifier inside quotes, so only the part between the quotes is read,
      // starting at offset 1.
      assertEquals(List.of("helloWrld@1"), tokens(strategy().getTokenizer(property), property));
    }
  }

  @Test
  void requiredModuleNamesTypesAndDefinitionsAreNotChecked() {
    JSSpellcheckingStrategy strategy = strategy();
    // The literal's parent is the argument list and that list's parent is the call, the path the
    // strategy follows to recognise a require argument.
    JSCallExpression require = psi(JSCallExpression.class, null, Map.of("isRequireCall", true));
    JSArgumentList arguments = psi(JSArgumentList.class, require, Map.of());
    assertSame(SpellcheckingStrategy.EMPTY_TOKENIZER, strategy.getTokenizer(literal("'lodash'", arguments)));
    JSCallExpression call = psi(JSCallExpression.class, null, Map.of("isRequireCall", false));
    JSArgumentList callArguments = psi(JSArgumentList.class, call, Map.of());
    // The same literal under a call with isRequireCall false gets the literal tokenizer, so the
    // require flag alone decides the case.
    assertInstanceOf(JSSpellcheckingStrategy.JSLiteralTokenizer.class, strategy.getTokenizer(literal("'lodash'", callArguments)));
    assertSame(SpellcheckingStrategy.EMPTY_TOKENIZER, strategy.getTokenizer(psi(TypeScriptFunctionType.class, null, Map.of())));
    // Function types and definition expressions are expected to get the empty tokenizer without
    // any answers.
    assertSame(SpellcheckingStrategy.EMPTY_TOKENIZER, strategy.getTokenizer(psi(JSDefinitionExpression.class, null, Map.of())));
  }
}
