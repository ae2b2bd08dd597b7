/*
 * Extension point through which plugins add visitors to JavaScript file indexing, with each
 * factory's version folded into the index version.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public abstract class JSFileIndexerFactory {
  public static ExtensionPointName<JSFileIndexerFactory> EP_NAME =
    ExtensionPointName.create("JavaScript.customFileIndexerFactory");

  protected abstract int getVersion();

  @Nullable
  public abstract JSElementVisitor createVisitor(JSNamespace topLevelNs, JSSymbolUtil.JavaScriptSymbolProcessorEx indexer,
                                                 PsiFile file);

  /**
   * With no factories the base is returned unchanged; otherwise the base is XORed with each
   * factory's class-name hash plus its version, so registering, removing or re-versioning a
   * factory changes the result, and since XOR ignores order the registration order does not
   * matter.
   */
  public static int computeIndexVersion(int base) {
    final JSFileIndexerFactory[] indexerFactories = EP_NAME.getExtensions();

    if (indexerFactories.length > 0) {
      int result = base;

      for (final JSFileIndexerFactory f : indexerFactories) {
        final int hc = f.getClass().getName().hashCode() + f.getVersion();
        result ^= hc;
      }
      return result;
    }
    return base;
  }
}
