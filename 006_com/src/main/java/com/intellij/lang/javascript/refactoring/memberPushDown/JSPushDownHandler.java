/*
 * Entry point for pushing members down from a JavaScript class. invoke requires exactly one
 * selected element and passes checkEcma. It then finds the enclosing class and its direct
 * subclasses in the project, and makes sure the class can be edited. Only then does it extract the
 * members, preselect the one at the caret, and open JSPushDownDialog, which carries out the
 * refactoring. Any failed check returns early, with an error hint in the no-class and no-subclass
 * cases.
 */
package com.intellij.lang.javascript.refactoring.memberPushDown;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPushDownHandler extends BaseJSRefactoringHandler {

  public JSPushDownHandler() {
    super(getRefactoringName(), getCannotRefactorReason());
  }

  @Override
  public boolean isEnabledOnElements(PsiElement[] elements) {
    // Narrows the base enablement with doCheckEcma on the first element; it runs only when the
    // base check has passed.
    return super.isEnabledOnElements(elements) && doCheckEcma(elements[0]);
  }

  @Override
  public void invoke(@NotNull final Project project, final PsiElement @NotNull [] elements, final DataContext dataContext) {
    if (elements.length != 1) return;
    PsiElement element = elements[0];
    // dataContext is used without a null check here, unlike the pull-up handler.
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (!checkEcma(element, editor)) return;

    final JSClass aClass = getClass(element);
    if (aClass == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(getCannotRefactorReason());
      CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
      return;
    }
    // Only direct subclasses become push targets; deeper descendants are not offered.
    final Collection<JSClass> subClasses = JSInheritanceUtil.findDirectSubClasses(aClass, false);
    if (subClasses.isEmpty()) {
      String message = RefactoringBundle.getCannotRefactorMessage(
        JavaScriptBundle.message("class.does.not.have.inheritors.in.current.project",
                                 new JSNamedElementPresenter(aClass, Capitalization.UpperCase).describeWithQualifiedName())
      );
      CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
      return;
    }
    // Write access to the source class is checked before the dialog opens, so a refused check
    // never shows the dialog.
    if (!JSRefactoringUtil.checkReadOnlyStatus(aClass, editor, getRefactoringName())) {
      return;
    }

    List<JSMemberInfo> memberInfos = new ArrayList<>();
    // Fills memberInfos with the members of aClass, using MemberInfoBase.EmptyFilter as the
    // filter.
    JSMemberInfo.extractClassMembers(aClass, memberInfos, new MemberInfoBase.EmptyFilter<>());

    // As in pull-up, the caret element is given to each member info so its matching member can
    // start checked.
    if (element instanceof JSElement) {
      for (JSMemberInfo memberInfo : memberInfos) {
        memberInfo.setChecked(Collections.singletonList((JSElement)element));
      }
    }

    // From here the dialog owns the flow; the handler returns without reading any result.
    final JSPushDownDialog dialog = new JSPushDownDialog(project, memberInfos, aClass, subClasses);
    dialog.show();
  }

  private static String getCannotRefactorReason() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.push.members.from");
  }

  public static String getRefactoringName() {
    return RefactoringBundle.message("push.members.down.title");
  }
}
