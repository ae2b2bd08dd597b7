/*
 * Reads inheritance-style properties of an object literal passed as a call argument and records
 * base types into the element's indexing data. interestedProperties names the keys wanted, and
 * processProperty handles each one. For extend, implement, include, Extends and Implements, it
 * resolves the namespace declared by the call and adds one base type per class name in the value.
 * For members, proto, statics and own with a call or object-literal value, it adds nothing but
 * returns false, as it also does after adding base types; every other case returns true.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGeneralCasesHandler extends FrameworkIndexingHandler {
  private static final String EXTEND_PROPERTY_NAME = "extend";
  private static final String IMPLEMENT_PROPERTY_NAME = "implement";
  private static final String MIXES_PROPERTY_NAME = "include";

  /**
   * The first five keys name base types; the last four are matched only by the second branch of
   * processProperty.
   */
  private static final String[] INTERESTED_PROPERTIES = {EXTEND_PROPERTY_NAME, IMPLEMENT_PROPERTY_NAME, MIXES_PROPERTY_NAME, "Extends",
    "Implements", "members", "proto", "statics", "own"};

  @Override
  @NotNull
  public String[] interestedProperties() {
    return INTERESTED_PROPERTIES;
  }

  @Override
  public boolean processProperty(@Nullable final String propertyName,
                                 @NotNull final JSProperty property,
                                 @NotNull final JSElementIndexingData outData) {
    final JSExpression values = property.getValue();
    final PsiElement propertyParent = property.getParent();
    final PsiElement propertyParentParent = propertyParent.getParent();

    // The first branch requires both that the parent is an object literal and that the grandparent
    // is an argument list, as the casts below need.
    if ((MIXES_PROPERTY_NAME.equals(propertyName) || EXTEND_PROPERTY_NAME.equals(propertyName) ||
         IMPLEMENT_PROPERTY_NAME.equals(propertyName) || "Extends".equals(propertyName) || "Implements".equals(propertyName)) &&
        ((values instanceof JSReferenceExpression || values instanceof JSLiteralExpression ||
          values instanceof JSArrayLiteralExpression || values instanceof JSCallExpression)
         && propertyParent instanceof JSObjectLiteralExpression && propertyParentParent instanceof JSArgumentList)
    ) {
      final Pair<JSExpression, JSContext> ns = JSSymbolUtil.findNamespaceFromArgument((JSObjectLiteralExpression)propertyParent,
                                                                                      (JSArgumentList)propertyParentParent);

      if (ns != null) {
        // If findClassesNames gives the expressions `'a.B'` and `c.D`, two base types are added
        // under the same extended name, as a.B and c.D after unquoting.
        final JSExpression[] usedClasses = JSSymbolUtil.findClassesNames(values);

        final String extendedClassQualifiedName = JSSymbolUtil.getQualifierOfExprAsString(ns.first);
        // With no qualified name or no class expressions, nothing is added and control falls
        // through to return true.
        if (extendedClassQualifiedName != null && usedClasses.length > 0) {
          for (JSExpression usedClass : usedClasses) {
            outData.addBaseType(extendedClassQualifiedName, JSStringUtil.unquoteAndUnescapeString(usedClass.getText()));
          }
          return false;
        }
      }
    } else if (("members".equals(propertyName) || "proto".equals(propertyName) || "statics".equals(propertyName) || "own".equals(propertyName)) &&
               (values instanceof JSCallExpression || values instanceof JSObjectLiteralExpression) &&
               propertyParentParent instanceof JSArgumentList
    ) {
      // This branch needs only the grandparent to be an argument list, not the parent to be an
      // object literal.
      return false;
    }
    return true;
  }
}
