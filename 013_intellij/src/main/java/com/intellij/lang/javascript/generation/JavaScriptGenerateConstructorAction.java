/*
 * Supplies a constructor-generation handler to the shared generate-action base and limits the
 * action to ordinary JavaScript classes that have no constructor yet.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JavaScriptGenerateConstructorAction extends BaseJSGenerateAction {

  @Override
  @NotNull
  protected BaseJSGenerateHandler getGenerateHandler() {
    // A new handler is created on every call, so no handler state carries over between
    // invocations.
    return new JavaScriptGenerateConstructorHandler();
  }

  @Override
  protected boolean isApplicableForMemberContainer(@NotNull final PsiElement jsClass,
                                                   final PsiFile file,
                                                   @NotNull final Editor editor) {
    // Any element that is not a JSClass, and any interface, yields false before the cast below is
    // reached.
    if (!(jsClass instanceof JSClass) || ((JSClass)jsClass).isInterface()) {
      return false;
    }
    JSClass clazz = (JSClass)jsClass;
    // XML-backed classes are rejected outright; otherwise a constructor is looked for under both
    // the class's own name and the name constructor, so class Foo with a CONSTRUCTOR-kind function
    // Foo makes the action unavailable.
    return !(clazz instanceof XmlBackedJSClassImpl) &&
           clazz.findFunctionByNameAndKind(clazz.getName(), JSFunction.FunctionKind.CONSTRUCTOR) == null &&
           clazz.findFunctionByNameAndKind("constructor", JSFunction.FunctionKind.CONSTRUCTOR) == null;
  }
}
