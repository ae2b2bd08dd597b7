/*
 * Quick fix that adds stub bodies for methods named in a map from method name to the text that
 * follows the name. Both entry points find the enclosing JSSourceElement and pass it to
 * doImplement: the editor path keeps only the elements getElementsToProcess returns, and the
 * inspection path implements every entry. Inside a JSClass each stub becomes a class member and is
 * reformatted. Any other element gets one prototype assignment per method, inserted next to it in
 * its parent.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ImplementJSDocMethodsFix extends BaseCreateMembersFix<JSElement> implements LocalQuickFix {
  /**
   * Used only as the prefix of the prototype assignments built for non-class owners.
   */
  final String myClassName;
  /**
   * Keyed by method name. Each value is written right after the name, or right after "function",
   * when the stub text is built.
   */
  final Map<String,String> myNonImplemented;

  public ImplementJSDocMethodsFix(@NotNull String className, final Map<String, String> nonImplemented) {
    super(null);
    myClassName = className;
    myNonImplemented = nonImplemented;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.fix.implement.methods");
  }

  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    // Starts from the element under the caret and walks to the nearest JSSourceElement context.
    final PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    final JSSourceElement object = (JSSourceElement)PsiTreeUtil.getContextOfType(element, JSSourceElement.class);
    if (object == null) {
      return;
    }
    // True limits the work to the methods whose names appear among the elements from
    // getElementsToProcess.
    doImplement(project, object, true);
  }

  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    // With the strict flag false, the descriptor's own element is returned when it is already a
    // JSSourceElement.
    final JSSourceElement object = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSSourceElement.class, false);

    if (object == null) {
      return;
    }
    doImplement(project, object, false);
  }

  private void doImplement(@NotNull final Project project, final JSSourceElement object, final boolean filterElements) {
    final Set<JSElement> elements = filterElements ? getElementsToProcess():null;
    // A null set means no filtering, so every map entry is implemented.
    final Set<String> names = elements == null ? null : elements.stream().map((e) -> e.getName()).collect(Collectors.toSet());
    if (object instanceof JSClass) {
      for (Map.Entry<String, String> entry : myNonImplemented.entrySet()) {
        if (names != null && !names.contains(entry.getKey())) {
          continue;
        }

        // For key "foo" and value "(a)" this yields "foo (a) \n{\n  " followed by the generated
        // body and "}".
        final String functionText = String.format("%s %s \n{\n  %s}",
                                                  entry.getKey(),
                                                  entry.getValue(),
                                                  CreateJSFunctionIntentionAction.getImplementedFunctionBodyText(false,
                                                                                                                 project,
                                                                                                                 false,
                                                                                                                 null,
                                                                                                                 entry.getKey()));
        JSSourceElement newMethod = JSChangeUtil.createClassMemberPsiFromTextWithContext(functionText, object, JSSourceElement.class);
        // Returning here skips the remaining entries, but members added earlier in the loop stay
        // in the class.
        if (newMethod == null){
          return;
        }
        // The returned element is the one actually placed in the class, so that is the one
        // reformatted.
        newMethod = JSRefactoringUtil.addMemberToTargetClass((JSClass)object, newMethod);
        FormatFixer.create(newMethod, FormatFixer.Mode.Reformat).fixFormat();
      }
    } else {
      // Not a class: each method becomes a prototype assignment placed after the owner
      for (Map.Entry<String, String> entry : myNonImplemented.entrySet()) {
        if (names != null && !names.contains(entry.getKey())) {
          continue;
        }
        // For class name "Shape", key "area" and value "()" this builds "Shape.prototype.area =
        // function(){" plus the body plus "};".
        final String functionText = myClassName + ".prototype." + entry.getKey() + " = function" + entry.getValue() + "{" +
                                    CreateJSFunctionIntentionAction.getImplementedFunctionBodyText(false,
                                                                                                   project,
                                                                                                   false, null, entry.getKey()) + "};";
        PsiElement method = JSChangeUtil.createJSTreeFromTextWithContext(functionText, object).getPsi();
        // Each insertion goes directly after the owner, so later entries end up above earlier
        // ones.
        object.getParent().addAfter(method, object);
      }
    }
  }
}
