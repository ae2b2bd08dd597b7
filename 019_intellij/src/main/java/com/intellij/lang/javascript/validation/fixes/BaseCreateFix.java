package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the fixes that create a declaration for an expression share. */
public abstract class BaseCreateFix extends FixAndIntentionAction {
  /** The type as code text. */
  @NotNull
  public static String getTypeText(@NotNull JSType type) {
    return type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  /**
   * Puts the caret at the offset: in the editor where it shows the file (or no file is given),
   * else in the file opened at that offset.
   */
  public static void navigate(@NotNull Project project, @Nullable Editor editor, int offset, @Nullable VirtualFile file) {
    if (editor != null && (file == null || file.equals(FileDocumentManager.getInstance().getFile(editor.getDocument())))) {
      editor.getCaretModel().moveToOffset(offset);
    }
    else if (file != null) {
      new OpenFileDescriptor(project, file, offset).navigate(true);
    }
  }

  /**
   * The type text an expression is used as, read from where it stands: the parameter that takes it
   * as an argument, the target it is assigned to, or the variable it initializes. Without such a
   * type: "any" when anyWhenUnknown, else null.
   */
  @Nullable
  public static String guessTypeForExpression(@NotNull JSExpression expression, @Nullable PsiFile file, boolean anyWhenUnknown) {
    PsiElement parent = expression.getParent();
    Ref<JSType> type = Ref.create();
    if (parent instanceof JSArgumentList) {
      JSResolveUtil.processParametersForUsedArgument(expression, (JSArgumentList)parent, parameter -> {
        type.set(parameter.getType());
        return false;
      });
    }
    else if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == expression) {
      type.set(JSResolveUtil.getExpressionJSType(((JSAssignmentExpression)parent).getLOperand()));
    }
    else if (parent instanceof JSVariable && ((JSVariable)parent).getInitializer() == expression) {
      type.set(((JSVariable)parent).getJSType());
    }
    if (type.isNull() || type.get() instanceof JSAnyType) return anyWhenUnknown ? "any" : null;
    return type.get().getTypeText(JSType.TypeTextFormat.CODE);
  }
}
