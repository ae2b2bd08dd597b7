/*
 * Indexing hook that records implicit elements for a call expression that the dialect recognises
 * as creating a React component. processCallExpression filters the calls, then
 * addClassFromVariable writes into the outData it is given. It always adds a "props" element
 * scoped under the enclosing variable's name. It adds a class element for that name only when
 * documentation does not already classify the variable. getVersion reports this handler's index
 * version.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class ReactFrameworkIndexingHandler extends FrameworkIndexingHandler {
  /**
   * Type string given to the implicit class element recorded for each component variable.
   */
  public static final String COMPONENT = "ReactCompositeComponent";

  @Override
  public void processCallExpression(final JSCallExpression callExpression, @NotNull final JSElementIndexingData outData) {
    if (!JSXHarmonyLanguageDialect.isReactComponent(callExpression)) {
      return;
    }

    addClassFromVariable(callExpression, outData);
  }

  private static void addClassFromVariable(final JSCallExpression callExpression, @NotNull final JSElementIndexingData outData) {
    // Looks for the nearest enclosing variable, not only a direct parent. A call outside any
    // variable, or a variable with a null name, adds nothing.
    final JSVariable parentVariable = PsiTreeUtil.getParentOfType(callExpression, JSVariable.class);
    if (parentVariable != null) {
      final String variableName = parentVariable.getName();
      if (variableName == null) return;

      // For a variable named Foo, this records an implicit variable named props in namespace Foo,
      // with the type string "Foo.props".
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder("props", callExpression).setNamespace(JSQualifiedNameImpl
                                                                                                                     .create(variableName,
                                                                                                                             null))
        .setType(JSImplicitElement.Type.Variable).setTypeString(variableName + ".props");
      outData.addImplicitElement(builder.toImplicitElement());

      // The class element is added only when JSDocumentationUtils reports NONE for the variable. A
      // variable already marked as a class or interface gets just the props element.
      if (JSDocumentationUtils.isClassOrInterface(parentVariable) == JSElementBase.ClassOrInterface.NONE) {
        builder = new JSImplicitElementImpl.Builder(variableName, callExpression).setType(JSImplicitElement.Type.Class)
          .setTypeString(COMPONENT);
        outData.addImplicitElement(builder.toImplicitElement());
      }
    }
  }

  @Override
  public int getVersion() {
    // Version number this handler reports for its contribution to the index.
    return 4;
  }
}
