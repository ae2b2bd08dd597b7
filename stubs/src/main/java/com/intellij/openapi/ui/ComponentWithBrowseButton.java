// Stand-in for the host: a component with a "..." button.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public abstract class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel implements com.intellij.openapi.Disposable {
  /** Nothing of its own to release here. */
  @Override
  public void dispose() {
  }

  private final List<ActionListener> myBrowseListeners = new ArrayList<>();
  private Comp myComponent;

  protected ComponentWithBrowseButton(LayoutManager layout) {
    super(layout);
  }

  /** The component beside the "..." button, whose listener (if any) the button calls. */
  public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
    super(new java.awt.BorderLayout());
    myComponent = component;
    add(component, java.awt.BorderLayout.CENTER);
    if (browseActionListener != null) addActionListener(browseActionListener);
  }

  public Comp getChildComponent() {
    return myComponent;
  }

  /** Makes the "..." button open a folder chooser whose choice goes into the component. */
  public void addBrowseFolderListener(String title, String description, Project project,
                                      FileChooserDescriptor fileChooserDescriptor, TextComponentAccessor<? super Comp> accessor) {
    addActionListener(new BrowseFolderActionListener<>(title, description, this, project, fileChooserDescriptor, accessor));
  }

  /** Listeners of the "..." button. */
  public void addActionListener(ActionListener listener) {
    myBrowseListeners.add(listener);
  }

  /** Opens a file chooser and puts the choice in the component (no chooser here). */
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> textField, Project project,
                                      FileChooserDescriptor fileChooserDescriptor, TextComponentAccessor<? super T> accessor) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
  }
}
