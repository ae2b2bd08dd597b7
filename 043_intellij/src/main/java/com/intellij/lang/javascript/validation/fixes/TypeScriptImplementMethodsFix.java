/*
 * Offers a quick fix that inserts stub declarations into a TypeScript class for a given set of
 * record-type members. invoke sorts the PropertySignature members into plain properties and
 * function-typed ones, builds source text for each, parses it into a class member and inserts the
 * members one after another just after the class's opening brace, properties first. Parameter
 * names for function members come from the map passed in, keyed by the same member objects;
 * members that are not PropertySignatures are skipped.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignature;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.TypeMember;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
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
  private final Set<TypeMember> myMembersToImplement;
  /**
   * For each function-typed member the list must hold at least as many names as its type has
   * parameters, since they are read in order, one per parameter.
   */
  private final Map<TypeMember,List<String>> myParameterNames;

  public TypeScriptImplementMethodsFix(JSClass clazz, Set<TypeMember> membersToImplement, Map<TypeMember,List<String>> parameterNames) {
    super(clazz);
    myMembersToImplement = membersToImplement;
    myParameterNames = parameterNames;
  }

  @NotNull
  public String getText() {
    return JSBundle.message("javascript.implement.all.interfaces");
  }

  @NotNull 
  public String getFamilyName() {
    return getText();
  }

  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable("is null when called from inspection") Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {

    if (!(startElement instanceof JSClass)) {
      return;
    }
    JSClass jsClass = (JSClass) startElement;
    // New members go right after the left brace token; a class node without one is left unchanged.
    ASTNode anchorNode = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (anchorNode == null) {
      return;
    }

    List<PropertySignature> properties = new ArrayList<PropertySignature>();
    List<PropertySignature> functions = new ArrayList<PropertySignature>();
    // Order within each group follows the iteration order of the member set.
    for (TypeMember member : myMembersToImplement) {
      if (member instanceof PropertySignature) {
        if (((PropertySignature)member).getType() instanceof JSFunctionTypeImpl) {
          functions.add((PropertySignature)member);
        } else {
          properties.add((PropertySignature)member);
        }
      }
    }
    PsiElement anchor = anchorNode.getPsi();
    for (PropertySignature property : properties) {
      StringBuilder builder = new StringBuilder(property.name);
      // The annotation is left out when the type is the JSType.ANY instance, so a member x of that
      // type gives "x;" while one of type number gives "x: number;".
      if (property.getType() != JSType.ANY) {
        builder.append(": ").append(property.getType().getTypeText(JSType.TypeTextFormat.CODE));
      }
      builder.append(";");

      PsiElement element = JSChangeUtil.createClassMemberFromText(project, builder.toString(), JavaScriptSupportLoader.TYPESCRIPT).getPsi();
      // addAfter returns the inserted element, which becomes the next anchor, so members appear in
      // list order rather than reversed.
      anchor = jsClass.addAfter(element, anchor);
    }
    for (PropertySignature function : functions) {
      StringBuilder builder = new StringBuilder(function.name);
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl) function.getType();
      builder.append("(");
      final List<String> parameterNames = myParameterNames.get(function);
      Iterator<String> namesIterator = parameterNames.iterator();
      boolean firstParameter = true;
      // For parameter types (ANY, string) and names a, b this emits "a, b: string".
      for (JSType parameterType : functionType.getParameters()) {
        if (!firstParameter) {
          builder.append(", ");
        }
        firstParameter = false;
        builder.append(namesIterator.next());
        if (parameterType != JSType.ANY) {
          builder.append(": ").append(parameterType.getTypeText(JSType.TypeTextFormat.CODE));
        }
      }
      builder.append(")");
      JSType returnType = functionType.getReturnType();
      // A null return type gives no annotation and no return statement; a void type gives the
      // annotation with an empty body; any other type adds a return line, so foo with one ANY
      // parameter a returning number yields "foo(a): number{", "return undefined; " and "}" on
      // three lines.
      if (returnType != null) {
        builder.append(": ").append(returnType.getTypeText(JSType.TypeTextFormat.CODE));
      }
      builder.append("{");
      if (returnType != null && !(returnType instanceof JSVoidType)) {
        builder.append("\nreturn undefined; ");
      }
      builder.append("\n}");

      // The text is parsed with the TypeScript dialect, so it must form one valid class member.
      PsiElement element = JSChangeUtil.createClassMemberFromText(project, builder.toString(), JavaScriptSupportLoader.TYPESCRIPT).getPsi();
      anchor = jsClass.addAfter(element, anchor);
    }
  }
}
