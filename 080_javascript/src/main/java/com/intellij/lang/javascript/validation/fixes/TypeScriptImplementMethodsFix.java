/*
 * Inserts stub declarations into a TypeScript class for the record-type members given to the
 * constructor. invoke sorts those members into plain properties and function-typed properties. It
 * then adds each one as class-member text just after the class's opening brace, properties first,
 * then functions. Function stubs are built by filling a signature info object with the member
 * name, named parameters and return type. The shared generator turns that info into text, and a
 * body is appended.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.typescript.psi.TypeScriptChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementMethodsFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Static and shared by every instance of the fix; it is used only to turn a filled signature
   * info into text.
   */
  private final static TypeScriptFunctionSignatureGenerator TS_SIGNATURE_GENERATOR = new TypeScriptFunctionSignatureGenerator();
  /**
   * Only members that are PropertySignature instances produce code; any other member kind is
   * skipped during collection.
   */
  private final Set<JSRecordTypeImpl.TypeMember> myMembersToImplement;
  /**
   * Names are taken in order by an iterator, one per parameter of the function type, so each
   * function member needs a list here with at least as many names as it has parameters.
   */
  private final Map<JSRecordTypeImpl.TypeMember, List<String>> myParameterNames;

  public TypeScriptImplementMethodsFix(JSClass clazz,
                                       Set<JSRecordTypeImpl.TypeMember> members,
                                       Map<JSRecordTypeImpl.TypeMember, List<String>> parameterNames) {
    super(clazz);
    myMembersToImplement = members;
    myParameterNames = parameterNames;
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("javascript.implement.all.interfaces");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable("is null when called from inspection") Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The fix acts only on a class element; for any other element it returns without changing
    // anything.
    if (!(startElement instanceof JSClass)) return;
    JSClass jsClass = (JSClass)startElement;

    // New members go right after the class's opening brace, so a class without one gets nothing
    // inserted.
    ASTNode anchorNode = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (anchorNode == null) return;

    List<JSRecordTypeImpl.PropertySignature> properties = new ArrayList<JSRecordTypeImpl.PropertySignature>();
    List<JSRecordTypeImpl.PropertySignature> functions = new ArrayList<JSRecordTypeImpl.PropertySignature>();

    collectPropertiesAndFunctionsForImplementation(properties, functions);

    // Each insertion returns the added element, which becomes the next anchor. Members therefore
    // keep the order of the lists instead of each landing in front of the previous one.
    PsiElement anchor = anchorNode.getPsi();

    for (JSRecordTypeImpl.PropertySignature property : properties) {
      anchor = addPropertyToClass(project, jsClass, anchor, property);
    }

    for (JSRecordTypeImpl.PropertySignature function : functions) {
      anchor = addFunctionToClass(project, jsClass, anchor, function);
    }
  }

  private void collectPropertiesAndFunctionsForImplementation(List<JSRecordTypeImpl.PropertySignature> properties,
                                                              List<JSRecordTypeImpl.PropertySignature> functions) {
    for (JSRecordTypeImpl.TypeMember member : myMembersToImplement) {
      if (member instanceof JSRecordTypeImpl.PropertySignature) {
        // A function type on the property marks it as a method to stub; any other type, or none,
        // makes it a field.
        if (((JSRecordTypeImpl.PropertySignature)member).getType() instanceof JSFunctionTypeImpl) {
          functions.add(((JSRecordTypeImpl.PropertySignature)member));
        }
        else {
          properties.add((JSRecordTypeImpl.PropertySignature)member);
        }
      }
    }
  }

  private PsiElement addPropertyToClass(Project project,
                                        JSClass jsClass,
                                        PsiElement anchor,
                                        JSRecordTypeImpl.PropertySignature property) {
    // For a member count of type number this builds "count: number;"; with no type it builds just
    // "count;".
    StringBuilder builder = new StringBuilder(property.getMemberName());
    JSType propertyType = property.getType();

    if (propertyType != null) {
      builder.append(": ").append(propertyType.getTypeText(JSType.TypeTextFormat.CODE));
    }
    builder.append(";");

    PsiElement element = TypeScriptChangeUtil.createClassMemberFromText(project, builder.toString());
    anchor = jsClass.addAfter(element, anchor);
    return anchor;
  }

  private PsiElement addFunctionToClass(Project project,
                                        JSClass jsClass,
                                        PsiElement anchor,
                                        JSRecordTypeImpl.PropertySignature function) {
    JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(function.getMemberName());

    // Class scope makes the generator emit the signature as a class member rather than a
    // standalone function.
    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);

    // Only members whose type is a function type are routed here by the collection step, so this
    // cast holds.
    JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)function.getType();
    assert functionType != null;

    List<String> parameterNames = myParameterNames.get(function);
    Iterator<String> namesIterator = parameterNames.iterator();

    for (JSParameterTypeDecorator decorator : functionType.getParameters()) {
      addParameterToInfo(info, namesIterator.next(), decorator);
    }

    JSType returnType = functionType.getReturnType();
    setReturnTypeToInfo(returnType, info);

    StringBuilder result = TS_SIGNATURE_GENERATOR.getSignature(info);
    // The body is appended straight after the generated signature in the same builder, giving one
    // member text to parse.
    appendFunctionBody(returnType, result);

    PsiElement element = TypeScriptChangeUtil.createClassMemberFromText(project, result.toString());
    anchor = jsClass.addAfter(element, anchor);
    return anchor;
  }

  private static void appendFunctionBody(JSType returnType, StringBuilder builder) {
    builder.append("{");
    // A number return type gives "{\nreturn undefined; \n}", so the stub still returns something;
    // a void or missing type gives an empty "{\n}".
    if (returnType != null && !(returnType instanceof JSVoidType)) {
      builder.append("\nreturn undefined; ");
    }
    builder.append("\n}");
  }

  private static void setReturnTypeToInfo(JSType returnType, JSFunctionSignatureInfo info) {
    // An unknown return type is passed to the info as null rather than as text.
    String returnTypeAsString = null;
    if (returnType != null) {
      returnTypeAsString = returnType.getTypeText(JSType.TypeTextFormat.CODE);
    }
    info.setReturnType(returnTypeAsString);
  }

  private static void addParameterToInfo(JSFunctionSignatureInfo info,
                                         String name,
                                         JSParameterTypeDecorator decorator) {
    JSType parameterType = decorator.getType();
    // As with return types, a parameter without a known type is recorded with a null type string
    // next to its name.
    String typeAsString = null;
    if (parameterType != null) {
      typeAsString = parameterType.getTypeText(JSType.TypeTextFormat.CODE);
    }
    info.addParameterAndType(name, typeAsString);
  }
}
