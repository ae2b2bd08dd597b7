/*
 * A combo box with a browse button for choosing a Node package directory, holding NodePackageRef
 * items. Each time the popup opens, the item list is rebuilt from the descriptor for the current
 * interpreter and context file, and a trailing "Select..." sentinel is added after it. Picking the
 * sentinel restores the previous item and, unless the pick came from the keyboard, opens a folder
 * chooser later on the event queue. Both item selection and typing in the editor notify the
 * registered consumers with the package resolved from the editor's current item. One shared
 * resolver is used by the renderer, the editor and getSelected.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class NodePackageField extends ComponentWithBrowseButton<ComboBox<NodePackageRef>> {

  /**
   * Sentinel row that ends the popup list; the item listener and the renderer detect it by
   * identity (==), not by equals.
   */
  private static final NodePackageRef SELECT_PACKAGE = NodePackageRef.create("##Select package");

  @NotNull private final Project myProject;
  @NotNull private final NodePackageDescriptor myDescriptor;
  @NotNull private final KeyEventAwareComboBox<NodePackageRef> myComboBox;
  @NotNull private final DefaultComboBoxModel<NodePackageRef> myModel;
  @NotNull private final NodePackageEditor myEditor;
  /**
   * Called in registration order on every selection change and every edit of the editor text;
   * duplicates are kept and called twice.
   */
  @NotNull private final List<Consumer<NodePackage>> itemSelectedListeners = ContainerUtil.newArrayList();
  @NotNull private final NodePackageRefResolver myResolver;

  public NodePackageField(@NotNull Project project,
                          @NotNull String packageName,
                          @Nullable Supplier<NodeJsInterpreter> interpreterSupplier) {
    this(project, Collections.singletonList(packageName), interpreterSupplier);
  }

  public NodePackageField(@NotNull Project project,
                          @NotNull List<String> packageNames,
                          @Nullable Supplier<NodeJsInterpreter> interpreterSupplier) {
    this(project, new NodePackageDescriptor(packageNames), interpreterSupplier, null);
  }

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField, @NotNull String packageName) {
    // The method reference reads the interpreter lazily, so each popup opening and each resolve
    // sees the field's current interpreter.
    this(interpreterField.getProject(), new NodePackageDescriptor(packageName), interpreterField::getInterpreter, null);
  }

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField,
                          @NotNull NodePackageDescriptor descriptor,
                          @Nullable Supplier<VirtualFile> contextFileOrDirectorySupplier) {
    this(interpreterField.getProject(), descriptor, interpreterField::getInterpreter, contextFileOrDirectorySupplier);
  }

  public NodePackageField(@NotNull Project project,
                          @NotNull NodePackageDescriptor descriptor,
                          @Nullable Supplier<NodeJsInterpreter> interpreterSupplier,
                          @Nullable Supplier<VirtualFile> contextFileOrDirectorySupplier) {
    // The combo box is passed to the super constructor and fetched back through getChildComponent;
    // the cast holds because this is the only child given.
    super(new KeyEventAwareComboBox<>(), null);
    myProject = project;
    myDescriptor = descriptor;
    myComboBox = (KeyEventAwareComboBox<NodePackageRef>) getChildComponent();
    myModel = new DefaultComboBoxModel<>();
    myComboBox.setModel(myModel);

    // The same resolver backs rendering, editing and getSelected, so the rows shown and the
    // package reported resolve refs the same way.
    myResolver = new NodePackageRefResolver(interpreterSupplier);
    myComboBox.setRenderer(new DelegatingListCellRenderer(myResolver));

    myComboBox.setEditable(true);
    myEditor = new NodePackageEditor(myModel, descriptor, myResolver);
    myComboBox.setEditor(myEditor);
    // Fires on every document change, so listeners also receive the packages for partially typed
    // paths.
    myEditor.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        triggerItemSelectedListeners();
      }
    });
    // Must run after myEditor is assigned, because it uses the editor's text component accessor.
    installFileCompletionAndBrowserFolderListener(myEditor.getTextField());

    // ComboBox min size
    myComboBox.setMinimumAndPreferredWidth(0);

    installListeners(interpreterSupplier, contextFileOrDirectorySupplier);
  }

  @NotNull
  public JComponent getEditorComponent() {
    JTextField textField = myEditor.getTextField();
    return textField;
  }

  private void installListeners(@Nullable final Supplier<NodeJsInterpreter> interpreterSupplier,
                                @Nullable final Supplier<VirtualFile> contextFileOrDirectorySupplier) {
    ItemListener itemListener = new ItemListener() {
      // Last real (non-sentinel) item, used to undo a sentinel pick; it starts null, so picking
      // "Select..." first reverts to null and opens the chooser with no initial folder.
      private Object myLastSelectedItem;

      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        Object selectedItem = myComboBox.getSelectedItem();
        if (selectedItem == SELECT_PACKAGE) {
          myComboBox.setSelectedItem(myLastSelectedItem);
          // don't open the file chooser while items are being selected with the keyboard
          if (!myComboBox.myKeyEventProcessing) {
            // Deferred with invokeLater so the modal chooser opens after the current combo event
            // has finished.
            ApplicationManager.getApplication().invokeLater(
              () -> {
                NodePackageRef lastRef = ObjectUtils.tryCast(myLastSelectedItem, NodePackageRef.class);
                // A remembered item that is not a NodePackageRef, or that resolves to null, gives
                // the chooser no initial folder.
                performSelection(lastRef != null ? myResolver.resolve(lastRef) : null);
              },
              ModalityState.defaultModalityState());
          }
        }
        else {
          myLastSelectedItem = selectedItem;
        }
        // Runs for sentinel picks too, after the revert, so listeners see the restored selection.
        triggerItemSelectedListeners();
      }
    };

    myComboBox.addItemListener(itemListener);
    myComboBox.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Both suppliers are optional and are read anew on each popup opening.
        NodeJsInterpreter interpreter = interpreterSupplier != null ? interpreterSupplier.get() : null;
        VirtualFile contextFileOrDirectory = contextFileOrDirectorySupplier != null ? contextFileOrDirectorySupplier.get() : null;
        List<NodePackageRef> refs = myDescriptor.listPackageRefs(myProject, interpreter, contextFileOrDirectory);
        NodePackageRef prevSelected = getSelectedRef();
        // With item events suppressed, the listener sees neither the transient selections caused
        // by replacing the items nor the added sentinel.
        myComboBox.doWithItemStateChangedEventsDisabled(() -> {
          SwingHelper.updateItems(myComboBox, refs, null);
          myComboBox.addItem(SELECT_PACKAGE);
          // A previous selection absent from the new list, such as a hand-typed path, is set again
          // explicitly so the field keeps showing it.
          if (!refs.contains(prevSelected)) {
            myComboBox.setSelectedItem(prevSelected);
          }
        });
      }
    });
  }

  private void triggerItemSelectedListeners() {
    // Resolves the editor's item rather than the combo's selected item, so text typed by hand is
    // reported too.
    NodePackage nodePackage = getSelected();
    for (Consumer<NodePackage> listener : itemSelectedListeners) {
      listener.consume(nodePackage);
    }
  }

  private void performSelection(@Nullable NodePackage initial) {
    // The initial folder is looked up on the local file system; if it is not found, the chooser
    // opens without one.
    VirtualFile initialFile = initial != null ? LocalFileFinder.findFile(initial.getSystemIndependentPath()) : null;
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor().withShowHiddenFiles(SystemInfo.isUnix);
    VirtualFile file = FileChooser.chooseFile(descriptor, myProject, initialFile);
    if (file != null) {
      // The descriptor builds the ref from the chosen directory's path; cancelling the chooser
      // changes nothing.
      NodePackageRef ref = myDescriptor.createPackageRef(file.getPath());
      addIfMissingAndSelect(ref);
    }
  }

  private void addIfMissingAndSelect(@NotNull NodePackageRef ref) {
    // getIndexOf compares with equals, so a ref equal to a stored one reselects the stored
    // instance instead of adding a duplicate.
    int index = myModel.getIndexOf(ref);
    if (index >= 0) {
      myModel.setSelectedItem(myModel.getElementAt(index));
    }
    else {
      myModel.addElement(ref);
      myModel.setSelectedItem(ref);
    }
  }

  public void addSelectionListener(@NotNull Consumer<NodePackage> listener) {
    itemSelectedListeners.add(listener);
  }

  public void setSelected(@NotNull NodePackage pkg) {
    addIfMissingAndSelect(NodePackageRef.create(pkg));
  }

  @NotNull
  public NodePackage getSelected() {
    // Never returns null: an unresolvable ref yields a NodePackage with an empty path.
    NodePackage pkg = myResolver.resolve(myEditor.getItem());
    return pkg != null ? pkg : new NodePackage("");
  }

  @NotNull
  public NodePackageRef getSelectedRef() {
    // While the user is typing, this can differ from the combo's selected item.
    NodePackageRef ref = myEditor.getItem();
    return ref;
  }

  public void setSelectedRef(@NotNull NodePackageRef ref) {
    addIfMissingAndSelect(ref);
  }

  /**
   * Uses the selected ref as the prototype value so the preferred size fits its text, fixes that
   * size on the whole field, then restores width 0 and the old prototype; does nothing when no
   * item is selected.
   */
  public void setPreferredWidthToFitText() {
    NodePackageRef ref = (NodePackageRef)myComboBox.getSelectedItem();
    if (ref != null) {
      myComboBox.setMinimumAndPreferredWidth(-1);
      NodePackageRef prevPrototype = myComboBox.getPrototypeDisplayValue();
      myComboBox.setPrototypeDisplayValue(ref);
      Dimension size = getPreferredSize();
      setPreferredSize(size);
      myComboBox.setMinimumAndPreferredWidth(0);
      myComboBox.setPrototypeDisplayValue(prevPrototype);
    }
  }

  private void installFileCompletionAndBrowserFolderListener(@NotNull JTextField textField) {
    // Hidden files are shown only on Unix; the same descriptor drives both path completion and the
    // browse dialog.
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor().withShowHiddenFiles(SystemInfo.isUnix);
    FileChooserFactory.getInstance().installFileCompletion(textField, descriptor, true, myProject);
    // The title joins the package names with "/", e.g. names a and b give "Select a/b Package
    // Directory".
    addBrowseFolderListener("Select " + StringUtil.join(myDescriptor.getPackageNames(), "/") + " Package Directory",
                            null,
                            myProject,
                            descriptor,
                            myEditor.getTextComponentAccessor());
  }

  /**
   * Combo box that records whether a key event is being handled and can hold back item-state
   * events while its items are replaced.
   */
  private static class KeyEventAwareComboBox<T> extends ComboBox<T> {
    private boolean myKeyEventProcessing = false;
    private boolean myItemStateChangedEventsAllowed = true;

    @Override
    public void processKeyEvent(KeyEvent e) {
      // True only while the superclass handles the key, so arrow-key navigation onto the sentinel
      // reverts the selection without opening the chooser.
      myKeyEventProcessing = true;
      super.processKeyEvent(e);
      myKeyEventProcessing = false;
    }

    @Override
    protected void selectedItemChanged() {
      // item state change events are suppressed while doWithItemStateChangedEventsDisabled runs
      if (myItemStateChangedEventsAllowed) {
        super.selectedItemChanged();
      }
    }

    /**
     * The flag is restored in finally, so an exception from the runnable does not leave item
     * events switched off.
     */
    public void doWithItemStateChangedEventsDisabled(@NotNull Runnable runnable) {
      myItemStateChangedEventsAllowed = false;
      try {
        runnable.run();
      }
      finally {
        myItemStateChangedEventsAllowed = true;
      }
    }
  }

  private class DelegatingListCellRenderer implements ListCellRenderer<NodePackageRef> {

    @NotNull private final SpecialValueRenderer mySpecialValueRenderer;
    @NotNull private final NodePackageRenderer myPackageRenderer;

    public DelegatingListCellRenderer(@NotNull NodePackageRefResolver refResolver) {
      mySpecialValueRenderer = new SpecialValueRenderer();
      myPackageRenderer = new NodePackageRenderer(refResolver);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends NodePackageRef> list,
                                                  NodePackageRef value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      ListCellRenderer<NodePackageRef> renderer;
      // The null value and the sentinel get the special renderer; every other ref goes to the
      // package renderer.
      if (value == null || value == SELECT_PACKAGE) {
        renderer = mySpecialValueRenderer;
      }
      else {
        renderer = myPackageRenderer;
      }
      // The popup list follows this field's enabled state, so it looks disabled whenever the field
      // is.
      list.setEnabled(isEnabled());
      return renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }

  private static class SpecialValueRenderer extends ColoredListCellRenderer<NodePackageRef> {
    public SpecialValueRenderer() {
      setIpad(JBUI.insets(0, 2, 0, 0));
      NodeJsInterpreterRenderer.adjustBorderHeight(this);
    }

    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends NodePackageRef> list,
                                         @Nullable NodePackageRef value, int index, boolean selected, boolean hasFocus) {
      // Null shows red "No package", the sentinel shows gray " Select...", and any other value
      // shows in red as unexpected.
      if (value == null) {
        append("No package", new SimpleTextAttributes(Font.PLAIN, JBColor.RED));
      }
      else if (value == SELECT_PACKAGE) {
        append(" Select...", new SimpleTextAttributes(Font.PLAIN, JBColor.darkGray));
      }
      else {
        append("Unexpected value: " + value.toString(), new SimpleTextAttributes(Font.PLAIN, JBColor.RED));
      }
    }
  }
}
