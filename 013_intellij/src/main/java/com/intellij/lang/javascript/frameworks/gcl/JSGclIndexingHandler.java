/*
 * Indexes goog.module('name') declarations. For calls to a method named module, the literal
 * provider records the string argument as an implicit element tagged with the gcl user string, but
 * only when the callee is goog.module. indexImplicitElement later receives such elements and adds
 * their qualified names to JSGclModulesIndex. The gcl tag is registered in the shared user-string
 * registry when the class loads.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvidersRegistry;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.psi.stubs.IndexSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements indexing for
 *   goog.module('namespace');
 */
public class JSGclIndexingHandler extends FrameworkIndexingHandler {

  static {
    // Registers the same text as GCL_MODULE_USER_STRING once per class load, before any provider
    // below can tag an element with it.
    JSImplicitElement.ourUserStringsRegistry.registerUserString("gcl");
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static final String GCL_MODULE_USER_STRING = "gcl";
  private static final String GCL_MODULE_METHOD_NAME = "module";
  private static final String[] INTERESTED_METHOD_NAMES = new String[] {GCL_MODULE_METHOD_NAME};

  @Override
  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink) {
    // Without a sink nothing can be recorded; the method returns false on every path, including
    // after recording a module.
    if (sink == null) return false;

    final String qualifiedName = element.getQualifiedName();
    if (GCL_MODULE_USER_STRING.equals(element.getUserString()) && qualifiedName != null) {
      sink.occurrence(JSGclModulesIndex.KEY, qualifiedName);
    }

    return false;
  }

  @Override
  @NotNull
  public String[] implicitProviderMethodNames() {
    // Lists module as the one method name for which createLiteralImplicitElementProvider below
    // supplies its own provider.
    return INTERESTED_METHOD_NAMES;
  }

  @Override
  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull String calledMethodName) {
    if (GCL_MODULE_METHOD_NAME.equals(calledMethodName)) {
      return new JSLiteralImplicitElementProvider() {
        @Override
        public void fillIndexingData(@NotNull JSLiteralExpression argument,
                                     @NotNull JSCallExpression callExpression,
                                     @NotNull JSElementIndexingData outIndexingData) {
          final JSExpression callee = callExpression.getMethodExpression();
          // The method name alone only says the callee ends in module; this check requires
          // goog.module, so foo.module('x') adds nothing.
          if (JSSymbolUtil.isAccurateReferenceExpressionName(callee, "goog", GCL_MODULE_METHOD_NAME)) {
            JSLiteralImplicitElementProvidersRegistry.addClassFromArgument(argument, callExpression, GCL_MODULE_USER_STRING, outIndexingData);
          }
        }
      };
    }
    // Any other method name gets the base class's provider.
    return super.createLiteralImplicitElementProvider(calledMethodName);
  }}
