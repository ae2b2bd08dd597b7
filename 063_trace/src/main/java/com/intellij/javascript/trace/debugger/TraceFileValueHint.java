/*
 * Shows an editor hover hint for one named trace value, filled in whenever the value reports its
 * presentation for the tooltip place. The callback writes the value's name followed by its
 * rendered text into one coloured line. A value without children gets a plain information label. A
 * value with children gets an expandable hint whose expand action opens a tree popup built by
 * TraceFileValueTreeCreator for the current project.
 */
package com.intellij.javascript.trace.debugger;

import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.javascript.trace.execution.context.TraceFileValueTreeCreator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.SimpleColoredText;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.evaluate.quick.common.AbstractValueHint;
import com.intellij.xdebugger.impl.evaluate.quick.common.ValueHintType;
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodePresentationConfigurator;

import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraceFileValueHint extends AbstractValueHint {
  /**
   * Set once by the constructor and read by both the presentation callback and the expand action,
   * so both always describe the same value.
   */
  private XNamedValue myValue;

  public TraceFileValueHint(Project project, Editor editor, Point point, ValueHintType type, TextRange textRange,
                            XNamedValue value) {
    super(project, editor, point, type, textRange);
    myValue = value;
  }

  @Override
  protected boolean canShowHint() {
    // No precondition is checked, so evaluation is always attempted.
    return true;
  }

  @Override
  protected void evaluateAndShowHint() {
    // The presentation may arrive after this method returns, so everything shown is done inside
    // the callback rather than here.
    myValue.computePresentation(new XValueNodePresentationConfigurator.ConfigurableXValueNodeImpl() {
      @Override
      public void applyPresentation(@Nullable Icon icon,
                                    @NotNull XValuePresentation valuePresenter,
                                    boolean hasChildren) {
        // The hint can be dismissed before the presentation arrives; returning here keeps a late
        // callback from popping up a hint the user already closed.
        if (isHintHidden()) {
          return;
        }

        SimpleColoredText text = new SimpleColoredText();
        text.append(myValue.getName(), XDebuggerUIConstants.VALUE_NAME_ATTRIBUTES);
        // The value's own text is appended after the name, so the label reads as the name followed
        // by the value.
        XValueNodeImpl.buildText(valuePresenter, text);
        if (!hasChildren) {
          JComponent label = HintUtil.createInformationLabel(text);
          showHint(label);
        }
        else {
          // The expand action captures myValue, so the tree is rebuilt from the same value each
          // time it is opened.
          JComponent component = createExpandableHintComponent(text, () -> showTree(myValue));
          showHint(component);
        }
      }

      @Override
      public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {}
    }, XValuePlace.TOOLTIP);
  }

  private void showTree(XNamedValue value) {
    showTreePopup(new TraceFileValueTreeCreator(getProject()), value);
  }
}
