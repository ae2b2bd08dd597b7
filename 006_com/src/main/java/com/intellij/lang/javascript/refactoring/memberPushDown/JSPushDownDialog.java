/*
 * Dialog for pushing members of a JavaScript class down to its subclasses. It shows a label naming
 * the source class, a member table with a keep-abstract column, and a panel choosing the
 * doc-comment policy for abstracts. A dependency-aware member model is attached to the table so
 * that changes to checked members are recomputed. On OK it gives the checked members, source class
 * and doc-comment policy to JSPushDownProcessor.
 */
package com.intellij.lang.javascript.refactoring.memberPushDown;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.ui.JSMemberSelectionPanel;
import com.intellij.lang.javascript.refactoring.ui.JSMemberSelectionTable;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSUsedByDependencyMemberInfoModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.ui.DocCommentPanel;
import com.intellij.refactoring.ui.RefactoringDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JSPushDownDialog extends RefactoringDialog {
  private final JSClass mySourceClass;
  /**
   * The classes members would be pushed into; they decide whether the keep-abstract options are
   * available.
   */
  private final Collection<? extends JSClass> myTargetClasses;

  /**
   * Assigned only in createCenterPanel, so getDocCommentPolicy works only after the dialog has
   * built its content.
   */
  private DocCommentPanel myDocCommentPanel;
  /**
   * Shared with the member table, so a table row index is also an index into this list.
   */
  private final List<JSMemberInfo> myMemberInfos;

  public JSPushDownDialog(Project project, List<JSMemberInfo> memberInfos, JSClass aSourceClass, Collection<? extends JSClass> targetClasses) {
    super(project, true);
    myMemberInfos = memberInfos;
    mySourceClass = aSourceClass;
    myTargetClasses = targetClasses;

    // Sorts the caller's list itself before init builds the table, so rows appear in source order
    // and row indexes still match myMemberInfos.
    JSMemberInfo.sortByOffset(myMemberInfos);

    setTitle(JSPushDownHandler.getRefactoringName());
    init();
  }

  public int getDocCommentPolicy() {
    return myDocCommentPanel.getPolicy();
  }

  public JSMemberInfo[] getSelectedMemberInfos() {
    // Returns the checked member infos of the source class; the always-true condition adds no
    // extra criterion.
    return JSMemberInfo.getSelected(myMemberInfos, mySourceClass, Conditions.alwaysTrue());
  }

  @Override
  protected String getDimensionServiceKey() {
    // Using the class name as key makes the dialog's stored size and position shared by every
    // push-down dialog.
    return this.getClass().getName();
  }


  @Override
  protected JComponent createNorthPanel() {
    final GridBagConstraints gbConstraints = new GridBagConstraints();
    final JPanel panel = new JPanel(new GridBagLayout());

    // A single cell spanning the full row and filling all space, so the label sits at the top left
    // with small vertical padding.
    gbConstraints.insets = new Insets(4, 0, 4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(RefactoringBundle.message("push.members.from.0.down.label", mySourceClass.getQualifiedName())), gbConstraints);
    return panel;
  }


  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new BorderLayout());
    final JSMemberSelectionPanel memberSelectionPanel = new JSMemberSelectionPanel(RefactoringBundle.message("members.to.be.pushed.down.panel.title"),
                                                                                             myMemberInfos,
                                                                                             RefactoringBundle.message("keep.abstract.column.header")) {
      @Override
      protected JSMemberSelectionTable createTable(List<JSMemberInfo> memberInfos, String abstractColumnHeader) {
        return new JSMemberSelectionTable(memberInfos, null, abstractColumnHeader) {
          @Override
          protected boolean isAbstractColumnEditable(int rowIndex) {
            // Maps the table row back to its member info, relying on the table and myMemberInfos
            // sharing the same order.
            return JSPushDownDialog.this.isAbstractColumnEditable(myMemberInfos.get(rowIndex));
          }
        };
      }
    };
    panel.add(memberSelectionPanel, BorderLayout.CENTER);

    final MyMemberInfoModel memberInfoModel = new MyMemberInfoModel();
    // Feeds every member to the model once before display, so the initial dependency state matches
    // the preselected members.
    memberInfoModel.memberInfoChanged(new MemberInfoChange(myMemberInfos));

    memberSelectionPanel.getTable().setMemberInfoModel(memberInfoModel);
    // The model is both consulted by the table and notified of its changes, so toggling a member
    // updates the dependent rows.
    memberSelectionPanel.getTable().addMemberInfoChangeListener(memberInfoModel);

    myDocCommentPanel = new DocCommentPanel(JavaScriptBundle.message("javascript.refactoring.asdoc.for.abstracts"));
    panel.add(myDocCommentPanel, BorderLayout.EAST);
    return panel;
  }


  /**
   * True only for a checked function of an interface source when at least one target is a class.
   * For example, interface source with targets IFoo (interface) and Bar (class) gives true; with
   * only IFoo it gives false.
   */
  private boolean isAbstractColumnEditable(JSMemberInfo memberInfo) {
    if (!(memberInfo.getMember() instanceof JSFunction)) return false;

    if (!mySourceClass.isInterface()) return false;
    if (!memberInfo.isChecked()) return false;

    for (JSClass targetClass : myTargetClasses) {
      if (!targetClass.isInterface()) return true;
    }

    return false;
  }

  private class MyMemberInfoModel extends JSUsedByDependencyMemberInfoModel {
    MyMemberInfoModel() {
      super(mySourceClass);
    }

    @Override
    public boolean isAbstractEnabled(JSMemberInfo member) {
      if (!mySourceClass.isInterface()) return false;

      for (JSClass targetClass : myTargetClasses) {
        if (targetClass.isInterface()) return false;
      }

      return true;
    }
  }

  @Override
  protected void doAction() {
    // Ignores the OK action while the dialog reports it disabled.
    if (!isOKActionEnabled()) return;

    // The processor gets the checked members, the source class and the chosen doc-comment policy
    // and performs the actual push-down.
    invokeRefactoring(new JSPushDownProcessor(getProject(), getSelectedMemberInfos(), mySourceClass, getDocCommentPolicy()));
  }
}
