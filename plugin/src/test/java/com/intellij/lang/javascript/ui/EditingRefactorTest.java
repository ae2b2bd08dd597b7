package com.intellij.lang.javascript.ui;

import com.intellij.lang.javascript.index.JSFileIndexerFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The test-file indexer as the descriptor joins it to the JavaScript index. */
class EditingRefactorTest {
  @SuppressWarnings("unchecked")
  private static <T> T recording(Class<T> type, List<String> calls) {
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      calls.add(method.getName());
      Class<?> r = method.getReturnType();
      return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
    });
  }

  @Test
  void theTestFileIndexerIsJoinedToTheIndexVersionAndMarksNoFileThatIsNotJavaScript() {
    JSFileIndexerFactory[] factories = JSFileIndexerFactory.EP_NAME.getExtensions();
    JSFileIndexerFactory testIndexer =
      Arrays.stream(factories).filter(f -> f instanceof JsTestFileIndexer.Factory).findFirst().orElseThrow();
    // the version folds in every registered factory, so it moves off the base and back with the same base
    assertNotEquals(17, JSFileIndexerFactory.computeIndexVersion(17));
    assertEquals(JSFileIndexerFactory.computeIndexVersion(17) ^ 17, JSFileIndexerFactory.computeIndexVersion(5) ^ 5);

    List<String> builderCalls = new ArrayList<>();
    JSSymbolUtil.JavaScriptSymbolProcessorEx builder = recording(JSSymbolUtil.JavaScriptSymbolProcessorEx.class, builderCalls);
    PsiFile notJavaScript = recording(PsiFile.class, new ArrayList<>());
    assertNull(testIndexer.createVisitor(null, builder, notJavaScript));
    assertFalse(builderCalls.contains("setIsTestFile"));
  }
}
