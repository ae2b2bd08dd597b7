/*
 * Supplies JavaScript handlers like the ES6 factory, changing only how expected types are found.
 * An object literal that is a property value inside a StyleSheet.create(...) call gets a composite
 * expected type built from Image, ScrollView and Text style types. Every other position keeps the
 * inherited result.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.ecmascript6.ES6SpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSXSpecificHandlersFactory extends ES6SpecificHandlersFactory {
  @NotNull
  @Override
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new JSXExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  static class JSXExpectedTypeEvaluator extends ExpectedTypeEvaluator {

    /**
     * Each name yields two named types below, giving six in total.
     */
    final static String[] STYLES = {"Image", "ScrollView", "Text"};

    public JSXExpectedTypeEvaluator(PsiElement parent, JSExpectedTypeKind expectedTypeKind) {
      super(parent, expectedTypeKind);
    }

    @Override
    public JSType findExpectedType() {
      // myParent is the object literal whose type is wanted. A JSProperty grandparent means the
      // literal is a property's value, as in StyleSheet.create({box: {...}}).
      if (myParent instanceof JSObjectLiteralExpression && myGrandParent instanceof JSProperty) {
        // The upward search stops at an execution scope, so a create call outside the enclosing
        // function body does not count.
        JSCallExpression callExpr = PsiTreeUtil.getParentOfType(myGrandParent, JSCallExpression.class, true, JSExecutionScope.class);
        if (callExpr != null && callExpr.getMethodExpression() instanceof JSReferenceExpression &&
            JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)callExpr.getMethodExpression(), "StyleSheet", "create")) {
          JSTypeSource source = JSTypeSourceFactory.createTypeSource(myParent, true);
          List<JSType> types = new ArrayList<JSType>(STYLES.length);
          for (String style : STYLES) {
            // For "Text" this adds "__React.TextStyle" and then "React.TextStyle", so either
            // declaration name can supply the properties.
            types.add(JSNamedType.createType("__React." + style + "Style", source, JSContext.INSTANCE));
            types.add(JSNamedType.createType("React." + style + "Style", source, JSContext.INSTANCE));
          }
          // A composite type lets the literal match any of the six style types rather than all of
          // them.
          return new JSCompositeTypeImpl(source, types);
        }
      }
      // Any other position, or any call other than StyleSheet.create, keeps the ES6 expected type.
      return super.findExpectedType();
    }
  }
}
