package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.LeftRightJustifyingLayoutManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

public class NodePackageRenderer implements ListCellRenderer<NodePackageRef> {

  /**
   * Left column, holding the reference's presentable text.
   */
  private final SimpleColoredComponent myNameComp;
  /**
   * Right column, holding path and version, or nothing when the reference does not resolve.
   */
  private final SimpleColoredComponent myVersionComp;
  private final JPanel myPanel;
  private final NodePackageRefResolver myResolver;

  public NodePackageRenderer(@NotNull NodePackageRefResolver resolver) {
    myNameComp = new SimpleColoredComponent();
    myVersionComp = new SimpleColoredComponent();
    myPanel = new JPanel(new GridBagLayout());
    myResolver = resolver;

    myNameComp.setOpaque(false);
    myVersionComp.setOpaque(false);
    myPanel.setBorder(JBUI.Borders.empty(0, 1));
    myNameComp.setIpad(JBUI.emptyInsets());
    // The 10-pixel left pad keeps the version text apart from the name.
    myVersionComp.setIpad(JBUI.insets(0, 10, 0, 0));
    NodeJsInterpreterRenderer.adjustBorderHeight(myNameComp);
    myVersionComp.setMyBorder(null);

    JPanel nameContainer = wrapInLeftRightJustifyingContainer(myNameComp);
    // Weight 1.0 with horizontal fill lets the name column take all spare width, while the version
    // column at weight 0 keeps only its preferred size; both are anchored on the baseline so their
    // text lines up.
    myPanel.add(nameContainer, new GridBagConstraints(0,0, 1,1, 1.0,0.0, GridBagConstraints.BASELINE,
                                                               GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0,0));
    myPanel.add(myVersionComp, new GridBagConstraints(1,0, 1,1, 0.0,0.0, GridBagConstraints.BASELINE,
                                                               GridBagConstraints.NONE, JBUI.emptyInsets(), 0,0));
  }

  @NotNull
  private static JPanel wrapInLeftRightJustifyingContainer(@NotNull SimpleColoredComponent component) {
    // The wrapper forwards the baseline query to the wrapped component; without it the BASELINE
    // anchor in the grid could not align the name with the version text.
    JPanel container = new JPanel(new LeftRightJustifyingLayoutManager()) {
      @Override
      public int getBaseline(int width, int height) {
        return component.getBaseline(width, height);
      }
    };
    container.setBorder(JBUI.Borders.empty());
    container.setOpaque(false);
    container.add(component);
    return container;
  }

  @Override
  public Component getListCellRendererComponent(@NotNull JList<? extends NodePackageRef> list,
                                                @NotNull NodePackageRef value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    // The same components serve every row, so text left from the previous cell must be removed
    // first.
    myNameComp.clear();
    myVersionComp.clear();

    Font baseFont = list.getFont();
    myNameComp.setFont(baseFont);
    myVersionComp.setFont(UIUtil.getFont(UIUtil.FontSize.SMALL, baseFont));

    // Enabled state is only pushed down when it differs, avoiding a recursive update for each row.
    if (myPanel.isEnabled() != list.isEnabled()) {
      UIUtil.setEnabled(myPanel, list.isEnabled(), true);
    }
    myPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    Color foreground = isSelected ? list.getSelectionForeground() : list.getForeground();
    myNameComp.setForeground(foreground);
    myVersionComp.setForeground(foreground);

    // Colours and fonts are set before text is appended.
    customize(value, isSelected);

    return myPanel;
  }

  private void customize(@NotNull NodePackageRef ref, boolean isSelected) {
    myNameComp.append(ref.getPresentableText(), SimpleTextAttributes.REGULAR_ATTRIBUTES);

    NodePackage pkg = myResolver.resolve(ref);
    if (pkg != null) {
      // The path is shown only for references that are not constant and only when the package has
      // a path; version then follows three spaces later, e.g. path "/g/node_modules/foo" and
      // version "1.2.3" give "/g/node_modules/foo   1.2.3", while a constant reference gives just
      // "1.2.3".
      String description = !ref.isConstant() && !pkg.isEmptyPath() ? pkg.getPresentablePath() : "";
      SemVer version = pkg.getVersion();
      if (version != null) {
        if (StringUtil.isNotEmpty(description)) {
          description += "   ";
        }
        description += version.getRawVersion();
      }
      // Gray text would be hard to read on the selection background, so selected rows use regular
      // attributes.
      SimpleTextAttributes attrs = isSelected ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES;
      myVersionComp.append(description, attrs);
    }
  }
}
