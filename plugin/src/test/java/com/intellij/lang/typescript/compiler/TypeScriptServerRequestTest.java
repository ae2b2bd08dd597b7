package com.intellij.lang.typescript.compiler;

import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Position;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Range;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The element-type request that the TypeScript service queues: requests from the dispatch thread run first, then those
 * from semantic highlighting; two requests are the same (one answer shared, one cache entry) when their arguments and
 * PSI modification count match, whatever thread or pass asked.
 */
class TypeScriptServerRequestTest {
  private static final TypeScriptService SERVICE = (TypeScriptService)Proxy.newProxyInstance(
    TypeScriptService.class.getClassLoader(), new Class<?>[]{TypeScriptService.class}, (proxy, method, args) -> null);

  private static TypeScriptGetElementTypeRequestArgs args(String file) {
    return new TypeScriptGetElementTypeRequestArgs(file, new Range(new Position(1, 2), new Position(1, 7)));
  }

  @SuppressWarnings("unchecked")
  private static Comparable<Object> request(TypeScriptGetElementTypeRequestArgs args, boolean fromEdt, boolean fromHighlighting,
                                            long modificationCount) throws Exception {
    Class<?> requestClass = Class.forName("com.intellij.lang.typescript.compiler.TypeScriptServerRequest");
    Constructor<?> constructor = requestClass.getDeclaredConstructor(
      TypeScriptGetElementTypeRequestArgs.class, TypeScriptService.class, boolean.class, boolean.class, long.class);
    constructor.setAccessible(true);
    Object request = constructor.newInstance(args, SERVICE, fromEdt, fromHighlighting, modificationCount);
    assertInstanceOf(PrioritySuspendingTaskQueue.Task.class, request);
    return (Comparable<Object>)request;
  }

  @Test
  void dispatchThreadThenHighlightingFirstAndEqualityIgnoresTheOrigin() throws Exception {
    Comparable<Object> plain = request(args("/p/a.ts"), false, false, 3);
    Comparable<Object> highlighting = request(args("/p/a.ts"), false, true, 3);
    Comparable<Object> edt = request(args("/p/a.ts"), true, false, 3);
    Comparable<Object> edtHighlighting = request(args("/p/a.ts"), true, true, 3);

    List<Comparable<Object>> sorted = new ArrayList<>(List.of(plain, highlighting, edt, edtHighlighting));
    Collections.sort(sorted);
    assertEquals(List.of(edtHighlighting, edt, highlighting, plain), sorted);
    assertEquals(0, plain.compareTo(request(args("/p/b.ts"), false, false, 9)));

    // the origin does not count for equality: all four ask the same
    assertEquals(plain, edtHighlighting);
    assertEquals(plain.hashCode(), edtHighlighting.hashCode());
    // after a PSI change, or for another file, it is a new request
    assertNotEquals(plain, request(args("/p/a.ts"), false, false, 4));
    assertNotEquals(plain, request(args("/p/b.ts"), false, false, 3));
  }
}
