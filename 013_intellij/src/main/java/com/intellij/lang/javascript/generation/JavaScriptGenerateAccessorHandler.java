/*
 * Generates getter and setter text for the fields of a JavaScript class, choosing which accessors
 * by the mode given at construction. collectCandidates offers each named field that still lacks an
 * accessor the mode asks for. AccessorsFix.invoke checks the class again for each field it
 * processes and adds each missing accessor. buildAccessorText writes the text of each one.
 * AccessorsFix is an inner class, so it reads the same myMode as the handler.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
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
 * Generates a getter, a setter or both for the fields of a class. The accessor is named after the
 * field by the code style's field and property prefixes ("_name" gives "name").
 */
public class JavaScriptGenerateAccessorHandler extends BaseJSGenerateHandler {
  /**
   * Fixed at construction. withGetter is true for Getter and GetterAndSetter, and withSetter is
   * true for Setter and GetterAndSetter.
   */
  private final JSGetterSetterGenerationMode myMode;

  public JavaScriptGenerateAccessorHandler(@NotNull JSGetterSetterGenerationMode mode) {
    myMode = mode;
  }

  private boolean withGetter() {
    return myMode != JSGetterSetterGenerationMode.Setter;
  }

  private boolean withSetter() {
    return myMode != JSGetterSetterGenerationMode.Getter;
  }

  @Override
  protected void collectCandidates(JSClass clazz, Collection<JSNamedElementNode> candidates) {
    for (JSField field : clazz.getFields()) {
      String name = field.getName();
      // The accessor name is derived from the field name, so fields with no name are never
      // offered.
      if (StringUtil.isEmpty(name)) continue;
      String accessorName = JSRefactoringUtil.transformVarNameToAccessorName(name, field);
      // A field is offered while an accessor the mode asks for is still missing.
      boolean needsGetter = withGetter() && clazz.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.GETTER) == null;
      boolean needsSetter = withSetter() && clazz.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.SETTER) == null;
      // For example, in GetterAndSetter mode a field that already has a getter but no setter is
      // still offered, because needsSetter is true.
      if (needsGetter || needsSetter) {
        candidates.add(new JSNamedElementNode(field));
      }
    }
  }

  @Override
  protected String getTitleKey() {
    return "generate.accessors.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage() {
    return JSBundle.message("no.fields.for.accessors");
  }

  @Override
  protected BaseCreateMethodsFix createFix(JSClass clazz) {
    return new AccessorsFix(clazz);
  }

  private final class AccessorsFix extends BaseCreateMethodsFix<JSField> {
    AccessorsFix(JSClass jsClass) {
      super(jsClass);
    }

    @Override
    public String buildFunctionText(JSField field, @Nullable MultiMap<String, String> types) {
      // Always gives the getter text. invoke does not use this method; it builds both kinds
      // itself.
      return buildAccessorText(field, true);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
      for (JSField field : getElementsToProcess()) {
        // notNullize keeps a field without a name from failing here. The accessor name is derived
        // the same way as in collectCandidates, so both checks look for the same function.
        String accessorName = JSRefactoringUtil.transformVarNameToAccessorName(StringUtil.notNullize(field.getName()), field);
        // The check is repeated when the fix runs, so an accessor that already exists is not added
        // twice. For example, GetterAndSetter on a field that already has a getter adds only the
        // setter.
        if (withGetter() && myJsClass.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.GETTER) == null) {
          addMember(buildAccessorText(field, true));
        }
        if (withSetter() && myJsClass.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.SETTER) == null) {
          addMember(buildAccessorText(field, false));
        }
      }
    }

    /** "get name(): T {return this._name;}" or "set name(value: T) {this._name = value;}"; typed in TypeScript only. */
    private String buildAccessorText(JSField field, boolean getter) {
      String fieldName = StringUtil.notNullize(field.getName());
      String accessorName = JSRefactoringUtil.transformVarNameToAccessorName(fieldName, field);
      JSAttributeList attributes = field.getAttributeList();
      // A field with no attribute list counts as an instance field.
      boolean isStatic = attributes != null && attributes.hasModifier(JSAttributeList.ModifierType.STATIC);
      // A static field is reached through the class name, as in Foo._count, because a static
      // accessor has no instance to use as this.
      String qualifier = isStatic ? myJsClass.getName() : "this";
      // Outside TypeScript the type is null, and an empty processed type also leaves the suffix
      // empty, so the accessor is written untyped.
      String type = DialectDetector.isTypeScript(myJsClass) ? getProcessedType(field.getJSType(), myJsClass, field) : null;
      String typeSuffix = StringUtil.isEmpty(type) ? "" : ": " + type;
      StringBuilder text = new StringBuilder();
      if (isStatic) text.append("static ");
      if (getter) {
        // For example, a static TypeScript field _count of type number in class Foo, with accessor
        // name count, gives "static get count(): number {\nreturn Foo._count;\n}".
        text.append("get ").append(accessorName).append("()").append(typeSuffix)
          .append(" {\nreturn ").append(qualifier).append(".").append(fieldName).append(";\n}");
      }
      else {
        // The setter's parameter is always named value, and the body assigns it to the field
        // through the same qualifier the getter uses.
        text.append("set ").append(accessorName).append("(value").append(typeSuffix).append(")")
          .append(" {\n").append(qualifier).append(".").append(fieldName).append(" = value;\n}");
      }
      return text.toString();
    }
  }
}
