/*
 * Turns the object literal at the caret into an extracted interface. invoke writes a TypeScript
 * type literal from the literal's properties, then runs doExtract inside a write command.
 * doExtract puts that type either on the enclosing field or variable as its annotation, or into a
 * cast around the literal. It then works out the scope and generics for the resulting type
 * element. Finally it hands that element to TypeScriptExtractInterfaceFromTypeHandler, which
 * creates the interface.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.refactoring.extractSuper.JSCustomExtractInterfaceHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractInterfaceFromObjectLiteralHandler implements JSCustomExtractInterfaceHandler {
  @Override
  public boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
    final JSObjectLiteralExpression objectLiteral = findObjectLiteral(editor, file);
    // The action requires the caret to be inside an object literal that itself sits inside a
    // statement.
    return objectLiteral != null && PsiTreeUtil.getParentOfType(objectLiteral, JSStatement.class) != null;
  }

  @Nullable
  private static JSObjectLiteralExpression findObjectLiteral(@NotNull Editor editor, @NotNull PsiFile file) {
    // Uses the nearest object literal enclosing the caret's leaf. The result is null when there is
    // none.
    final PsiElement selectedElement = file.findElementAt(editor.getCaretModel().getOffset());
    return PsiTreeUtil.getParentOfType(selectedElement, JSObjectLiteralExpression.class);
  }

  @Override
  public void invoke(@NotNull Editor editor, @NotNull PsiFile file) {
    final JSObjectLiteralExpression objectLiteral = findObjectLiteral(editor, file);
    // Relies on isAvailableOnEditorAndFile having already found a literal at the same caret.
    assert objectLiteral != null;
    String separator = JSCodeStyleSettings.getSemicolon(file);
    // When the code style uses no semicolons, members are separated by newlines instead. With ";"
    // the literal {a: 1, b: "x"} produces "{a: number;b: string;}".
    if (StringUtil.isEmptyOrSpaces(separator)) {
      separator = "\n";
    }
    final StringBuilder builder = new StringBuilder();
    builder.append("{");
    for (JSProperty field : objectLiteral.getProperties()) {
      builder.append(JSPsiImplUtils.getNameOrComputedPropertyName(field, false));
      // Methods keep their parameter list text. The declared return type is preferred, then the
      // inferred one. If neither exists, no return type is written.
      if (field instanceof JSFunction && ((JSFunction)field).getParameterList() != null) {
        builder.append(((JSFunction)field).getParameterList().getText());
        PsiElement typeElement = ((JSFunction)field).getReturnTypeElement();
        if (typeElement != null) {
          builder.append(": ").append(typeElement.getText());
        } else {
          JSType type = ((JSFunction)field).getReturnType();
          if (type != null) {
            builder.append(": ").append(type.getTypeText(JSType.TypeTextFormat.CODE));
          }
        }
        builder.append(separator);
      }
      else {
        builder.append(": ");
        final JSType type = JSResolveUtil.getExpressionJSType(field.getValue());
        // Literal types are widened, so "x" becomes string rather than "x". A value whose type
        // cannot be found is written as any.
        builder.append(type == null ? "any" : JSTypeUtils.widenLiteralTypes(type).getTypeText(JSType.TypeTextFormat.CODE)).append(separator);
      }
    }
    builder.append("}");

    // The parent is read before the write command, because doExtract decides from it whether to
    // annotate or cast.
    PsiElement parent = objectLiteral.getParent();
    WriteCommandAction.runWriteCommandAction(file.getProject(), JSBundle.message("extract.interface.command.name"), null,
                                             () -> doExtract(editor, builder.toString(), parent, objectLiteral), file);
  }

  /**
   * No annotation at all counts as suitable. An existing annotation may only be replaced when it
   * parses to any, object, or a record type with no members.
   */
  private static boolean isSuitableTypeElement(PsiElement typeElement) {
    if (typeElement == null) {
      return true;
    }
    if (!(typeElement instanceof JSTypeDeclaration)) {
      return false;
    }
    final JSType recordType = TypeScriptTypeParser.buildTypeFromTypeScript((JSTypeDeclaration)typeElement);
    return recordType instanceof JSAnyType || recordType instanceof JSObjectType ||
           recordType instanceof JSRecordTypeImpl && !((JSRecordTypeImpl)recordType).hasMembers();
  }

  /**
   * Only fields, and variables declared directly in a var statement, can take the generated type
   * as their annotation.
   */
  private static boolean isSuitableParent(@NotNull PsiElement parent) {
    return parent instanceof JSField || ((parent instanceof JSVariable) && (parent.getParent() instanceof JSVarStatement));
  }

  private static void doExtract(@NotNull final Editor editor, @NotNull String typeDesc,
                                @NotNull final PsiElement parent,
                                @NotNull final JSObjectLiteralExpression objectLiteral) {
    final TypeScriptExtractNamedTypeHandler.Candidate candidate;
    PsiElement scopeElement = objectLiteral;
    // Annotation path: the generated type text is set on the declaration. The new type element is
    // then read back as the candidate for extraction.
    if (isSuitableParent(parent) && isSuitableTypeElement(((JSTypeDeclarationOwner)parent).getTypeElement())) {
      JSRefactoringUtil.setType(((JSElement)parent), typeDesc);
      final JSTypeDeclaration typeElement = (JSTypeDeclaration)((JSTypeDeclarationOwner)parent).getTypeElement();
      assert typeElement != null;
      candidate = new TypeScriptExtractNamedTypeHandler.Candidate(typeElement, null);
    } else {
      // Cast path: the cast text is built for the element's dialect, and TSX is used when no
      // dialect is detected.
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(parent);
      if (dialect == null) {
        dialect = DialectOptionHolder.TSX;
      }
      final String castText = JSInsertCastFix.getCast(typeDesc, objectLiteral.getText(), dialect, parent.getContainingFile());
      final ASTNode expr = JSChangeUtil.createExpressionWithContext(castText, parent);
      final PsiElement replaced = objectLiteral.replace((JSExpression)expr.getPsi());
      // The original literal has been replaced, so scope lookup must start from the new cast
      // expression instead.
      scopeElement = replaced;
      final TypeScriptType expression = getTypeElementFromCast(replaced);
      assert expression != null;
      candidate = new TypeScriptExtractNamedTypeHandler.Candidate(expression, null);
    }
    // The second call passes the same generics collection from the first call, this time for the
    // literal or its cast.
    final Pair<JSElement, Collection<TypeScriptGenericOrMappedTypeParameter>> scopeAndGenerics =
      TypeScriptExtractNamedTypeHandler.getScopeAndGenerics(candidate);
    TypeScriptExtractNamedTypeHandler.getScopeAndGenerics(scopeElement, null, Ref.create(), scopeAndGenerics.second);
    // An empty occurrence list limits the replacement to the candidate alone.
    new TypeScriptExtractInterfaceFromTypeHandler()
      .invokeForOccurrences(editor, candidate, ContainerUtil.emptyList(), scopeAndGenerics.first, scopeAndGenerics.second);
  }

  private static TypeScriptType getTypeElementFromCast(PsiElement castExpression) {
    // The replaced node may come back wrapped in parentheses. One level is unwrapped before the
    // cast is expected.
    if (castExpression instanceof JSParenthesizedExpression) {
      castExpression = ((JSParenthesizedExpression)castExpression).getInnerExpression();
    }
    assert castExpression instanceof TypeScriptCastExpression;
    return ((TypeScriptCastExpression)castExpression).getType();
  }
}
