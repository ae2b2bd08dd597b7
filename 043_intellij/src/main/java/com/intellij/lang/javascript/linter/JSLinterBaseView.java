/*
 * Builds a linter settings panel with an Enable check box on top, an optional component to its
 * right and a main component below, and moves linter state between the panel and a state object.
 * Subclasses create the two components and convert between widgets and state, while the check box
 * enables or disables both components and notifies the subclass. setState applies a state on the
 * event thread and keeps it as pending until then, so getState returns it instead of the widgets'
 * old values.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.util.Ref;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterBaseView<T extends JSLinterState<T>> {
  private final JCheckBox myEnableCheckBox;
  /**
   * Set to true once the user clicks the check box after the last applied setState, and passed to
   * getActualState as the change flag.
   */
  private boolean myEnableChanged = false;
  /**
   * Holds the state from setState until the event thread applies it; it is volatile so a read from
   * another thread sees it.
   */
  private volatile T myDeferredState;
  /**
   * Wrapped in a Ref so that a null from createTopRightComponent is cached too: a non-null Ref
   * means creation has already run.
   */
  private Ref<Component> myTopRightComponentRef;
  private Component myCenterComponent;
  private JComponent myComponent;

  protected JSLinterBaseView() {
    myEnableCheckBox = new JCheckBox("Enable");
    myEnableCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onEnableChanged();
        myEnableChanged = true;
      }
    });
  }

  @Nullable
  protected abstract Component createTopRightComponent();

  @NotNull
  protected abstract Component createCenterComponent();

  protected abstract void handleEnableStatusChanged(boolean enabled);

  @NotNull
  protected abstract T getActualState(boolean inspectionEnabled, boolean inspectionEnableChanged);

  protected abstract void setActualState(@NotNull T state);

  @NotNull
  public final JComponent getComponent() {
    // Built once; the cached creators make this method and onEnableChanged share the same
    // component instances.
    if (myComponent == null) {
      final Component topRightComponent = getTopRightComponent();
      final JPanel topPanel = createTopPanel(myEnableCheckBox, topRightComponent);
      final Component centerPanel = getCenterComponent();
      myComponent = createRootComponent(topPanel, centerPanel);
    }
    //noinspection ConstantConditions
    return myComponent;
  }

  private static JComponent createRootComponent(@NotNull Component top, @NotNull Component center) {
    final JPanel root = new JPanel(new GridBagLayout());
    root.add(top, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                         GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Only the center row has vertical weight, so it takes all extra height while the top row
    // keeps its preferred height.
    root.add(center, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                                            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    return root;
  }

  public final void setState(@NotNull final T state) {
    myDeferredState = state;
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      public void run() {
        // setSelected fires no action event, so onEnableChanged is called here, and the change
        // flag is then reset instead of set.
        myEnableCheckBox.setSelected(state.isEnabled());
        onEnableChanged();
        setActualState(state);
        myEnableChanged = false;

        // Cleared last, so getState keeps returning the pending state until the widgets hold it.
        myDeferredState = null;
      }
    });
  }

  @NotNull
  public final T getState() {
    if (myDeferredState != null) {
      //noinspection ConstantConditions
      return myDeferredState;
    }
    return getActualState(myEnableCheckBox.isSelected(), myEnableChanged);
  }

  @Nullable
  private Component getTopRightComponent() {
    if (myTopRightComponentRef == null) {
      final Component c = createTopRightComponent();
      myTopRightComponentRef = Ref.create(c);
    }
    return myTopRightComponentRef.get();
  }

  @NotNull
  private Component getCenterComponent() {
    if (myCenterComponent == null) {
      myCenterComponent = createCenterComponent();
    }
    //noinspection ConstantConditions
    return myCenterComponent;
  }

  @NotNull
  private static JPanel createTopPanel(@NotNull JCheckBox enableCheckBox, @Nullable Component topRightComponent) {
    JPanel panel = new JPanel(new GridBagLayout());
    // The check box takes all spare width, which pushes the optional component to the right edge
    // with a 20-pixel gap.
    panel.add(enableCheckBox, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                                     GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    if (topRightComponent != null) {
      panel.add(topRightComponent, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0,
                                                          0));
    }
    return panel;
  }


  private void onEnableChanged() {
    boolean enabled = myEnableCheckBox.isSelected();

    final Component topRightComponent = getTopRightComponent();
    if (topRightComponent != null) {
      UIUtil.setEnabled(topRightComponent, enabled, true);
    }

    final Component centerComponent = getCenterComponent();
    UIUtil.setEnabled(centerComponent, enabled, true);

    handleEnableStatusChanged(enabled);
  }
}
