/*
 * Renders a Node.js interpreter as one list row, with its name on the left filling the spare width
 * and its version in a smaller font on the right, both aligned on a common baseline. A single
 * panel and its two text components are built once and reused for every row, so
 * getListCellRendererComponent clears and refills them on each call and customize appends the
 * text. When the interpreter has no cached version yet, customize starts an asynchronous fetch
 * and, once a version arrives, repaints just that row on the UI thread so it is rendered again.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.util.Ref;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.NullableConsumer;
import com.intellij.util.containers.Predicate;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpreterRenderer implements ListCellRenderer<NodeJsInterpreter> {
  private final SimpleColoredComponent myNameComp = new SimpleColoredComponent();
  private final SimpleColoredComponent myVersionComp = new SimpleColoredComponent();
  private final JPanel myPanel = new JPanel(new GridBagLayout());

  /**
   * Decides which interpreter gets the "(Project)" suffix after its name.
   */
  private final Predicate<NodeJsInterpreter> myIsProjectInterpreter;

  public NodeJsInterpreterRenderer(boolean compact, @NotNull Predicate<NodeJsInterpreter> isProjectInterpreter) {
    myIsProjectInterpreter = isProjectInterpreter;

    myNameComp.setOpaque(false);
    myVersionComp.setOpaque(false);

    // Compact rows get only 1 pixel of horizontal padding and none vertically; normal rows get 2
    // pixels vertically and the standard list cell padding on each side.
    JBInsets panelInsets = compact
                           ? new JBInsets(0, 1, 0, 1)
                           : new JBInsets(2, UIUtil.getListCellHPadding(), 2, UIUtil.getListCellHPadding());
    myPanel.setBorder(IdeBorderFactory.createEmptyBorder(panelInsets));
    myNameComp.setIpad(JBUI.emptyInsets());
    // The 10-pixel left pad keeps the version text apart from the end of the name.
    myVersionComp.setIpad(JBUI.insets(0, 10, 0, 0));

    if (compact) {
      // In compact mode the text components' own borders are dropped as well, so only the panel
      // insets above remain.
      myNameComp.setMyBorder(null);
      myVersionComp.setMyBorder(null);
    }

    // The name sits in a wrapper panel, and the wrapper forwards its baseline so the BASELINE
    // anchor below can still line it up with the version.
    JPanel nameContainer = wrapInLeftRightJustifyingContainer(myNameComp);

    // Column 0 has weightx 1.0 and HORIZONTAL fill, so it takes all spare width; column 1 has
    // weight 0 and no fill, so the version keeps its preferred size at the right edge.
    myPanel.add(nameContainer, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE, GridBagConstraints.HORIZONTAL,
                                                      JBUI.emptyInsets(), 0, 0));
    myPanel.add(myVersionComp, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE, GridBagConstraints.NONE,
                                                      JBUI.emptyInsets(), 0, 0));
  }

  @NotNull
  private static JPanel wrapInLeftRightJustifyingContainer(@NotNull final SimpleColoredComponent component) {
    JPanel container = new JPanel(new LeftRightJustifyingLayoutManager()) {
      // A plain JPanel reports no baseline; delegating to the wrapped component lets GridBagLayout
      // align the wrapper by the text's baseline.
      @Override
      public int getBaseline(int width, int height) {
        return component.getBaseline(width, height);
      }
    };
    container.setBorder(IdeBorderFactory.createEmptyBorder());
    container.setOpaque(false);
    container.add(component);
    return container;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends NodeJsInterpreter> list,
                                                NodeJsInterpreter value,
                                                int index, boolean isSelected, boolean cellHasFocus) {
    // The same components serve every row, so text left from the previous row must be cleared
    // before anything is appended.
    myNameComp.clear();
    myVersionComp.clear();

    Font baseFont = list.getFont();
    myNameComp.setFont(baseFont);
    myVersionComp.setFont(UIUtil.getFont(UIUtil.FontSize.SMALL, baseFont));

    // A null value yields a row with no text; background and foreground are not set on this path.
    if (value == null) {
      return myPanel;
    }

    myPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    Color foreground = isSelected ? list.getSelectionForeground() : list.getForeground();
    myNameComp.setForeground(foreground);
    myVersionComp.setForeground(foreground);

    customize(list, value, index, isSelected);

    return myPanel;
  }

  private void customize(@NotNull final JList<? extends NodeJsInterpreter> list,
                         @NotNull final NodeJsInterpreter interpreter,
                         final int index,
                         boolean isSelected) {
    myNameComp.append(interpreter.getPresentableName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);

    // When selected, the suffix stays in regular attributes instead of grayed ones, drawing it in
    // the selection foreground set above.
    if (myIsProjectInterpreter.apply(interpreter)) {
      SimpleTextAttributes attrs = isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAYED_ATTRIBUTES;
      myNameComp.append("  (Project)", attrs);
    }

    // A null Ref starts a fetch, while a Ref holding null shows no version and fetches nothing.
    Ref<SemVer> versionRef = interpreter.getCachedVersion();
    if (versionRef != null) {
      SemVer version = versionRef.get();
      if (version != null) {
        addVersion(version, isSelected);
      }
    }
    else {
      interpreter.fetchVersion(new NullableConsumer<SemVer>() {
        @Override
        public void consume(@Nullable SemVer version) {
          // A null result leaves the row without a version; no repaint is requested.
          if (version == null) {
            return;
          }
          // The consumer may be called off the UI thread, so the list is only touched through
          // invokeLaterIfNeeded.
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              ListModel listModel = list.getModel();
              // repaint only if the cell still shows the same interpreter
              Object value;
              // The index was captured when the row was painted, and the model may have shrunk or
              // changed since; the bounds check guards getElementAt, and the identity comparison
              // with == requires the very same interpreter object. Only that cell's rectangle is
              // repainted, which calls this renderer again for it.
              if (list.isVisible() &&
                  0 <= index && index < listModel.getSize() &&
                  (value = listModel.getElementAt(index)) == interpreter) {
                list.repaint(list.getCellBounds(index, index));
              }
            }
          });
        }
      });
    }
  }

  private void addVersion(@NotNull SemVer version, boolean isSelected) {
    // The version uses GRAY attributes when unselected, whereas the project suffix uses GRAYED
    // ones.
    SimpleTextAttributes attrs = isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES;
    myVersionComp.append(version.getRawVersion(), attrs);
  }

  /** Keeps the vertical gaps of the component's border and drops the horizontal ones, so rows line up with this renderer's. */
  public static void adjustBorderHeight(@NotNull SimpleColoredComponent component) {
    Insets insets = component.getInsets();
    component.setMyBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, 0));
  }

  /**
   * Splits the extra height evenly between top and bottom using integer division, so an odd delta
   * loses a pixel: 5 adds 2 above and 2 below. Each call adds to the current insets, so repeated
   * calls accumulate.
   */
  void addHeight(int deltaHeight) {
    Insets insets = myPanel.getInsets();
    myPanel.setBorder(BorderFactory.createEmptyBorder(
      insets.top + deltaHeight / 2,
      insets.left,
      insets.bottom + deltaHeight / 2,
      insets.right
    ));
  }
}
