/*
 * Turns a function's parameters into JSParameterInfo entries for the change-signature refactoring.
 * getParameters walks the parameters in order and asks the type provider for each type, while
 * createParameterInfo reads the name, initializer, modifiers and optional marker from each
 * parameter.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The signature of a function as the change-signature refactoring starts from it. */
public class JSMethodDescriptor {
  /** Gives each parameter the type written for it. */
  public static class DefaultTypeProvider implements Function<JSParameter, String> {
    @Override
    public String fun(JSParameter parameter) {
      return parameter.getTypeString();
    }
  }

  @NotNull
  public static List<JSParameterInfo> getParameters(@NotNull JSFunction function) {
    return getParameters(function, new DefaultTypeProvider());
  }

  /** The function's parameters in order, each keeping its old index, with the types the provider gives. */
  @NotNull
  public static List<JSParameterInfo> getParameters(@NotNull JSFunction function, @NotNull Function<? super JSParameter, String> typeProvider) {
    List<JSParameterInfo> result = new ArrayList<>();
    JSParameter[] parameters = function.getParameterVariables();
    for (int i = 0; i < parameters.length; i++) {
      // The loop index becomes the old index, so the third parameter gets 2.
      result.add(createParameterInfo(parameters[i], i, typeProvider.fun(parameters[i])));
    }
    return result;
  }

  @NotNull
  private static JSParameterInfo createParameterInfo(@NotNull JSParameter parameter, int index, @Nullable String type) {
    JSExpression initializer = parameter.getInitializer();
    String name = parameter.getName();
    // A missing initializer becomes an empty string, which leaves the info not optional until
    // setDeclaredOptional runs.
    JSParameterInfo info = new JSParameterInfo(name, type, initializer != null ? initializer.getText() : "", "", index,
                                               parameter.isRest(), DialectDetector.dialectOfElement(parameter));
    if (name == null) {
      // a destructuring pattern has no single name: the pattern text declares it
      info.setDestructuringParameter(true);
      // Destructuring is set before setDeclarationText, because otherwise setDeclarationText would
      // overwrite the empty name with the pattern.
      String text = parameter.getText();
      // For "{a, b} = {}", cutting at the initializer and trimming gives "{a, b} =", and the
      // trimEnd calls below reduce it to "{a, b}".
      if (initializer != null) text = text.substring(0, initializer.getStartOffsetInParent()).trim();
      info.setDeclarationText(StringUtil.trimEnd(StringUtil.trimEnd(text, "="), " ").trim());
    }
    JSAttributeList attributes = parameter instanceof JSAttributeListOwner ? ((JSAttributeListOwner)parameter).getAttributeList() : null;
    // nullize turns blank modifier text into null, so a parameter without modifiers has null here.
    String modifiers = attributes != null ? StringUtil.nullize(attributes.getText().trim()) : null;
    info.setModifiersText(modifiers);
    info.setOldModifiers(modifiers);
    // Only the bare optional marker counts, so a parameter with a default value or a rest
    // parameter is not declared optional.
    info.setDeclaredOptional(parameter.isOptional() && initializer == null && !parameter.isRest());
    return info;
  }
}
