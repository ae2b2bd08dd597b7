/*
 * Generates a constructor for a JavaScript class that assigns the chosen fields from parameters.
 * collectCandidates offers every field that has a name and is not static. ConstructorFix.invoke
 * builds a single parameter list and body, and adds them as one constructor member. If the class
 * has an extends list, the base constructor's parameters come first and are passed to super.
 * buildFunctionText supplies one field's parameter text.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMethodsFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates a constructor that takes one parameter for each chosen instance field and assigns it.
 */
public class JavaScriptGenerateConstructorHandler extends BaseJSGenerateHandler {
  @Override
  protected void collectCandidates(JSClass clazz, Collection<JSNamedElementNode> candidates) {
    for (JSField field : clazz.getFields()) {
      JSAttributeList attributes = field.getAttributeList();
      // Since && binds tighter than ||, a field is skipped when its name is empty or when it has
      // an attribute list marked static. A field with no attribute list is kept.
      if (StringUtil.isEmpty(field.getName()) || attributes != null && attributes.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        continue;
      }
      candidates.add(new JSNamedElementNode(field));
    }
  }

  @Override
  protected String getTitleKey() {
    return "generate.constructor.fields.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage() {
    return JSBundle.message("no.fields.for.constructor");
  }

  @Override
  protected BaseCreateMethodsFix createFix(JSClass clazz) {
    return new ConstructorFix(clazz);
  }

  /**
   * A static nested class, since it needs no state from the handler.
   */
  private static final class ConstructorFix extends BaseCreateMethodsFix<JSField> {
    ConstructorFix(JSClass jsClass) {
      super(jsClass);
    }

    /** The parameter for one field: "name", or "name: T" in TypeScript. */
    @Override
    public String buildFunctionText(JSField field, @Nullable MultiMap<String, String> types) {
      String type = DialectDetector.isTypeScript(myJsClass) ? getProcessedType(field.getJSType(), myJsClass, field) : null;
      // Outside TypeScript, or when the processed type is empty, the parameter is the bare field
      // name.
      return field.getName() + (StringUtil.isEmpty(type) ? "" : ": " + type);
    }

    /**
     * One constructor for all the fields: "constructor(a, b) {this.a = a; this.b = b;}"; in a class with an extends list the
     * base constructor's parameters come first and are handed on: "constructor(id, a) {super(id); this.a = a;}".
     */
    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
      StringBuilder parameters = new StringBuilder();
      StringBuilder body = new StringBuilder();
      // A super call is written whenever an extends list is present. If no superclass or base
      // constructor is found, the call becomes "super();".
      if (myJsClass.getExtendsList() != null) {
        JSClass[] supers = myJsClass.getSuperClasses();
        // Only the first resolved superclass is used for the forwarded parameters.
        JSFunction base = supers.length > 0 ? supers[0].getConstructor() : null;
        StringBuilder arguments = new StringBuilder();
        for (JSParameter parameter : base != null ? base.getParameterVariables() : JSParameter.EMPTY_ARRAY) {
          String type = parameter.getTypeString();
          // Base parameter types are copied as their written text, not processed like field types.
          // The comma is added only after the first parameter.
          parameters.append(parameters.length() > 0 ? ", " : "").append(parameter.getName()).append(StringUtil.isEmpty(type) ? "" : ": " + type);
          arguments.append(arguments.length() > 0 ? ", " : "").append(parameter.getName());
        }
        body.append("super(").append(arguments).append(");\n");
      }
      for (JSField field : getElementsToProcess()) {
        // Field parameters follow the forwarded base parameters, with a comma only if something
        // came before. With no base and no fields, the result is "constructor() {\n}".
        if (parameters.length() > 0) parameters.append(", ");
        parameters.append(buildFunctionText(field, null));
        body.append("this.").append(field.getName()).append(" = ").append(field.getName()).append(";\n");
      }
      // For example, with base parameter id typed "number" and untyped fields a and b, the result
      // is "constructor(id: number, a, b) {\nsuper(id);\nthis.a = a;\nthis.b = b;\n}".
      addMember("constructor(" + parameters + ") {\n" + body + "}");
    }
  }
}
