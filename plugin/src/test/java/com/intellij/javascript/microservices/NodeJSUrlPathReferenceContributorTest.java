/*
 * Checks which JavaScript string expressions the URL path reference contributor treats as request
 * URLs, using the patterns it registers. A static block finds the contributor among the
 * descriptor's reference contributor extensions and lets it register into a recording registrar,
 * keeping the patterns in order. Small proxy-backed PSI elements are then wired into call,
 * binary-expression and property trees by hand. The tests ask a pattern whether it accepts an
 * element and read back the full URL expression it stored in the processing context. Pattern 0
 * covers arguments of request calls and pattern 1 covers the values of url properties.
 */
package com.intellij.javascript.microservices;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The URL reference contributor as the descriptor registers it: which string expressions are taken as request URLs. */
class NodeJSUrlPathReferenceContributorTest {
  /**
   * Filled in registration order, so index 0 and index 1 in the tests are the first and second
   * patterns the contributor registers.
   */
  private static final List<ElementPattern<?>> PATTERNS = new ArrayList<>();

  static {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Picks the first extension whose class name is the contributor's. If there is none,
    // orElseThrow makes class initialization, and with it every test, fail.
    PsiReferenceContributor contributor = (PsiReferenceContributor)registry.getExtensions("com.intellij.psi.referenceContributor").stream()
      .filter(r -> JSUrlPathReferenceContributor.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider,
                                                                   double priority) {
        // Every registration has to pair its pattern with the URL path provider, or the static
        // block fails.
        assertTrue(provider instanceof JSUrlPathReferenceProvider);
        PATTERNS.add(pattern);
      }
    });
  }

  /** A stand-in element answering the named getters from the map; getParent is set by its parent. */
  private static <T extends PsiElement> T element(Class<T> type, Map<String, Object> values) {
    // The map is copied because callers pass immutable Map.of maps, and setParent needs to write
    // the getParent answer.
    Map<String, Object> answers = new HashMap<>(values);
    // Dispatches only on the method name. A getter with no entry in the map answers null, so an
    // element knows only what its builder put in.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
      // Equality is by identity, so assertSame and equals comparisons in the patterns see each
      // proxy as a distinct element.
      case "equals" -> proxy == args[0];
      case "hashCode" -> System.identityHashCode(proxy);
      case "toString" -> type.getSimpleName();
      case "setParent" -> answers.put("getParent", args[0]);
      default -> answers.get(method.getName());
    }));
  }

  /**
   * Calls the proxy's handler directly with a Holder method named setParent, because the proxied
   * PSI interface has no such method and the handler matches on the name alone.
   */
  private static void setParent(PsiElement child, PsiElement parent) {
    try {
      Proxy.getInvocationHandler(child).invoke(child, Holder.class.getMethod("setParent", Object.class), new Object[]{parent});
    }
    catch (Throwable e) {
      // Any failure inside the handler turns into an AssertionError, so a broken wiring fails the
      // test.
      throw new AssertionError(e);
    }
  }

  private interface Holder {
    void setParent(Object parent);
  }

  /**
   * Builds a qualifier chain from the left. For "axios.get", "axios" is built with a null
   * qualifier, then "get" with qualifier "axios", and "axios" gets "get" as its parent. The last
   * name is returned.
   */
  private static JSReferenceExpression ref(String dotted) {
    JSReferenceExpression result = null;
    for (String name : dotted.split("\\.")) {
      Map<String, Object> values = new HashMap<>();
      values.put("getReferenceName", name);
      values.put("getQualifier", result);
      JSReferenceExpression next = element(JSReferenceExpression.class, values);
      if (result != null) setParent(result, next);
      result = next;
    }
    return result;
  }

  private static JSLiteralExpression literal() {
    return element(JSLiteralExpression.class, Map.of());
  }

  /** A call of the dotted name with the arguments, in an argument list. */
  private static JSCallExpression call(String callee, JSExpression... arguments) {
    // The list and the call both answer getArguments with the same array, so a pattern can reach
    // the arguments from either one.
    JSArgumentList list = element(JSArgumentList.class, Map.of("getArguments", arguments));
    JSReferenceExpression method = ref(callee);
    JSCallExpression call = element(JSCallExpression.class, Map.of("getMethodExpression", method, "getArguments", arguments,
                                                                   "getArgumentList", list));
    // Parent links run from each argument to the list, from the list to the call, and from the
    // method reference to the call, which lets a pattern climb from a literal to its callee.
    for (JSExpression argument : arguments) setParent(argument, list);
    setParent(list, call);
    setParent(method, call);
    return call;
  }

  /** The full URL expression the pattern saves for the element, null when the pattern does not take it. */
  private static Object urlOf(int pattern, PsiElement element) {
    ProcessingContext context = new ProcessingContext();
    // Reads FULL_URL_EXPRESSION only after accepts returns true, because that is when the pattern
    // has saved it in this fresh context.
    return PATTERNS.get(pattern).accepts(element, context) ? context.get(JSUrlPathReferenceProvider.Companion.getFULL_URL_EXPRESSION()) : null;
  }

  @Test
  void theFirstArgumentOfRequestCallsIsTheFullUrl() {
    JSLiteralExpression url = literal();
    call("axios.get", url);
    assertSame(url, urlOf(0, url));
    JSLiteralExpression fetched = literal();
    call("fetch", fetched);
    assertSame(fetched, urlOf(0, fetched));
    JSLiteralExpression posted = literal();
    call("$http.post", posted);
    assertSame(posted, urlOf(0, posted));

    // The literal is only the left operand of a concatenation, so the whole binary expression is
    // the full URL. A bare "axios" callee is accepted as well.
    JSLiteralExpression part = literal();
    JSBinaryExpression concatenation = element(JSBinaryExpression.class, Map.of("getLOperand", part));
    setParent(part, concatenation);
    call("axios", concatenation);
    assertSame(concatenation, urlOf(0, part));
  }

  @Test
  void otherCallsOtherArgumentsAndUnqualifiedMethodNamesAreNoUrls() {
    // Not URLs: an argument of a call that is not a request, the second argument of a request
    // call, and the first argument of an unqualified "get".
    JSLiteralExpression other = literal();
    call("foo", other);
    assertEquals(null, urlOf(0, other));
    JSLiteralExpression second = literal();
    call("axios.get", literal(), second);
    assertEquals(null, urlOf(0, second));
    JSLiteralExpression bare = literal();
    call("get", bare);
    assertEquals(null, urlOf(0, bare));
  }

  @Test
  void theValueOfAUrlPropertyIsTheFullUrl() {
    JSLiteralExpression url = literal();
    // Pattern 1 takes the value of a property named "url" and stores the value itself as the full
    // URL. A property named "path" is not accepted.
    setParent(url, element(JSProperty.class, Map.of("getName", "url")));
    assertSame(url, urlOf(1, url));
    JSLiteralExpression path = literal();
    setParent(path, element(JSProperty.class, Map.of("getName", "path")));
    assertFalse(PATTERNS.get(1).accepts(path, new ProcessingContext()));
  }
}
