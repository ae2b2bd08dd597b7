/*
 * After Enter, inserts a `"use strict";` directive into an empty function body when the project
 * prefers strict mode, the file is JavaScript and JSResolveUtil.isEcmaScript5 returns false for
 * the function. It runs after the line break is already in the document, so it compares the
 * caret's line with the lines of the enclosing block's braces. It always returns Continue, letting
 * other Enter handlers run.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actions.EnterAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSEnterInNewFunctionHandler extends EnterHandlerDelegateAdapter{
  @Override
  public EnterHandlerDelegate.Result postProcessEnter(@NotNull final PsiFile file, @NotNull final Editor editor, @NotNull final DataContext dataContext) {
    final Project project = file.getProject();
    final boolean preferStrict = JSRootConfiguration.getInstance(project).getPreferStrict();

    if (!JSUtils.isJavaScriptFile(file) ||
        !preferStrict) return EnterHandlerDelegate.Result.Continue;

    int caretOffset = editor.getCaretModel().getOffset();
    PsiElement at = file.findElementAt(caretOffset);
    if (at == null) return EnterHandlerDelegate.Result.Continue;
    int caretLine = editor.getDocument().getLineNumber(caretOffset);

    // Handle prolog
    PsiElement parent = at.getParent();
    if (parent==null || !(parent instanceof JSBlockStatement)) {
      return EnterHandlerDelegate.Result.Continue;
    }
    if (caretLine-1 != editor.getDocument().getLineNumber(parent.getTextOffset()) ||
        caretLine+1 != editor.getDocument().getLineNumber(parent.getTextOffset()+parent.getTextLength())) {
      return EnterHandlerDelegate.Result.Continue;
    }
    JSBlockStatement blockStatement = (JSBlockStatement)parent;
    // findChildOfType searches all descendants, so any statement anywhere inside the block stops
    // the insertion.
    if (PsiTreeUtil.findChildOfType(blockStatement, JSStatement.class) != null) {
      return EnterHandlerDelegate.Result.Continue;
    }

    PsiElement parent1 = blockStatement.getParent();
    if (parent1 instanceof JSFunction) {
      final JSFunction function = (JSFunction)parent1;
      if (JSResolveUtil.isEcmaScript5(function)) {
        return EnterHandlerDelegate.Result.Continue;
      }
      String s = "\"use strict\";";
      // The directive goes in at the caret, the caret moves past its 13 characters and a new line
      // follows, leaving the caret on a fresh line below the directive.
      editor.getDocument().insertString(caretOffset, s);
      editor.getCaretModel().moveToOffset(caretOffset+s.length());
      EnterAction.insertNewLineAtCaret(editor);
    }
    return EnterHandlerDelegate.Result.Continue;
  }
}
