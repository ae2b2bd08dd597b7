/*
 * Runs the pull-members-up refactoring for JavaScript classes. invoke finds the class around the
 * single selected element, gathers its parent classes and interfaces sorted by qualified name, and
 * builds member infos with the caret's member preselected. It hands these to a UICallback, which
 * is the JSPullUpDialog unless a caller supplies another. The callback calls back into
 * doRefactoring once the user confirms. The handler also serves as the dialog's validator through
 * checkConflicts. Both paths check write access to the target class and the moved members before
 * anything else.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.history.LocalHistory;
import com.intellij.history.LocalHistoryAction;
import com.intellij.lang.findUsages.DescriptiveNameUtil;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSInterfaceContainmentVerifier;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfoStorage;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPullUpHandler extends BaseJSRefactoringHandler implements JSPullUpDialog.Validator {
  private static final Logger LOG = Logger.getInstance(JSPullUpHandler.class.getName());

  /**
   * Receives the prepared class, targets and members, and gets a consumer that starts the
   * refactoring; nothing is moved unless the callback calls that consumer.
   */
  private final UICallback myUiCallback;
  /**
   * Default behaviour opens the pull-up dialog and passes its parameters on only when the user
   * confirms.
   */
  private static final UICallback DEFAULT_UI_CALLBACK = JSPullUpHandler::showDialog;

  public JSPullUpHandler(@NotNull UICallback uiCallback) {
    super(getRefactoringName(), getCannotRefactorReason());
    myUiCallback = uiCallback;
  }

  /**
   * Displays dialog asking parameters.
   */
  public JSPullUpHandler() {
    super(getRefactoringName(), getCannotRefactorReason());
    myUiCallback = DEFAULT_UI_CALLBACK;
  }

  @Override
  public void invoke(@NotNull final Project project, final PsiElement @NotNull [] elements, final DataContext dataContext) {
    // Selections of zero or several elements are ignored without any message.
    if (elements.length != 1) return;
    final PsiElement element = elements[0];
    // dataContext may be null here, in which case the error hints below are shown without an
    // editor.
    final Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;

    final JSClass aClass = getClass(element);
    if (aClass == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(getCannotRefactorReason());
      CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
      return;
    }

    // Copied into a mutable list because the result is sorted next.
    List<JSClass> bases = new ArrayList<>(JSInheritanceUtil.findAllParentsForClass(aClass, false));
    if (bases.isEmpty()) {
      String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle
                                                                    .message("class.does.not.have.base.classes.interfaces.in.current.project",
                                                                            new JSNamedElementPresenter(aClass, Capitalization.UpperCase)
                                                                              .describeWithQualifiedName()));
      CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
      return;
    }
    // Gives the target list a stable alphabetical order, e.g. parents "b.Base" and "a.IFoo" are
    // offered as a.IFoo then b.Base.
    Collections.sort(bases, Comparator.comparing(JSQualifiedNamedElement::getQualifiedName));

    // Collects the member infos of aClass, with MemberInfoBase.EmptyFilter passed as the member
    // filter.
    final JSMemberInfoStorage memberInfoStorage = new JSMemberInfoStorage(aClass, new MemberInfoBase.EmptyFilter<>());
    // Only a JSElement can be matched against members, so other caret elements leave every member
    // unchecked.
    if (element instanceof JSElement) {
      // Each member info of the class receives the caret element, so the member it matches can
      // start out selected in the dialog.
      for (JSMemberInfo memberInfo : memberInfoStorage.getClassMemberInfos(aClass)) {
        memberInfo.setChecked(Collections.singletonList((JSElement)element));
      }
    }

    // Passing this lets the UI run checkConflicts before confirming; the lambda defers
    // doRefactoring until parameters exist.
    myUiCallback.invoke(aClass, bases, memberInfoStorage, this, parameters -> doRefactoring(parameters));
  }

  private static void doRefactoring(JSPullUpParameters params) {
    if (!checkWritable(params.superClass, params.members)) {
      return;
    }
    // All edits run in one write command, so they form a single undoable step. Writability is
    // checked again above, because checkConflicts cannot report read-only files as conflicts.
    WriteCommandAction.runWriteCommandAction(params.subClass.getProject(), getRefactoringName(), null, () -> {
      // Records the edit in local history under the "pull up" command name of the subclass; the
      // inner finally closes the action even when moving fails.
      final LocalHistoryAction action = LocalHistory.getInstance().startAction(getCommandName(params.subClass));
      try {
        try {
          new JSPullUpHelper(params).moveMembersToBase();
        }
        finally {
          action.finish();
        }
      }
      catch (IncorrectOperationException e) {
        // The failure is logged rather than rethrown, so it does not propagate out of the write
        // command.
        LOG.error(e);
      }
    }, new PsiFile[0]);
  }

  private static String getCommandName(JSClass aClass) {
    // Builds the label for the local-history action from the subclass's descriptive name.
    return RefactoringBundle.message("pullUp.command", DescriptiveNameUtil.getDescriptiveName(aClass));
  }

  /**
   * Contract between the handler and whatever collects the user's choices; onConfig must be called
   * with the final parameters to perform the move.
   */
  public interface UICallback {
    void invoke(@NotNull JSClass subClass,
                @NotNull List<JSClass> superClasses,
                @NotNull JSMemberInfoStorage memberInfoStorage,
                @NotNull JSPullUpDialog.Validator validator,
                @NotNull Consumer<? super JSPullUpParameters> onConfig);
  }

  /**
   * @return a map of (conflicting element, collection of conflict messages)
   */
  @NotNull
  @Override
  public MultiMap<PsiElement, String> checkConflicts(JSPullUpParameters params,
                                                    JSInterfaceContainmentVerifier interfaceContainmentVerifier) {
    // When write access is refused, an empty map is returned, so no conflicts are listed for this
    // check.
    if (!checkWritable(params.superClass, params.members)) {
      return new MultiMap<>();
    }

    return JSPullUpConflictsUtil
      .checkConflicts(params.members, params.subClass, params.superClass, interfaceContainmentVerifier, JSVisibilityUtil.DEFAULT_OPTIONS);
  }

  /**
   * Checks the target class first, then each selected member, and returns false at the first one
   * that is not writable. A member is skipped only when it is a JSClass whose getOverrides() is
   * non-null; every other member is checked.
   */
  private static boolean checkWritable(JSClass superClass, JSMemberInfo[] infos) {
    if (!JSRefactoringUtil.checkReadOnlyStatus(superClass, null, getRefactoringName())) {
      return false;
    }

    for (JSMemberInfo info : infos) {
      if ((!(info.getMember() instanceof JSClass) || info.getOverrides() == null) &&
          !JSRefactoringUtil.checkReadOnlyStatus(info.getMember(), null, getRefactoringName())) {
        return false;
      }
    }
    return true;
  }


  /**
   * Default UICallback: shows the modal dialog and calls onConfig only when showAndGet reports OK,
   * so Cancel ends the refactoring.
   */
  private static void showDialog(@NotNull final JSClass subclass,
                                 @NotNull final List<JSClass> superClasses,
                                 @NotNull final JSMemberInfoStorage memberInfoStorage,
                                 @NotNull final JSPullUpDialog.Validator validator,
                                 final Consumer<? super JSPullUpParameters> onConfig) {
    final JSPullUpDialog dialog = new JSPullUpDialog(subclass, superClasses, memberInfoStorage, validator);
    if (!dialog.showAndGet()) {
      return;
    }

    onConfig.consume(dialog.getParameters());
  }

  /**
   * Error text used when the selected element is not inside a class.
   */
  private static String getCannotRefactorReason() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.pull.members.from");
  }

  /**
   * Title shown in dialogs, error hints and the write command.
   */
  public static String getRefactoringName() {
    return RefactoringBundle.message("pull.members.up.title");
  }
}
