/*
 * Shows a dialog that lists the Node.js interpreters of the enabled interpreter types. A toolbar
 * adds, removes and edits entries, and a lower panel edits the selected entry in place when its
 * type supports that. The list model is the shared working copy: the add popup, removal, the
 * external edit dialog and the in-place editor all write into it. Callers construct the dialog and
 * then call showAndGetSelected, which preselects an interpreter and shows the dialog. On OK it
 * writes back the project default (when the dialog manages it) and replaces each type's
 * interpreter list from the model. Pending in-place edits are flushed into the model in doOKAction
 * before that happens.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.ClickListener;
import com.intellij.ui.CommonActionsPanel;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.Predicate;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpretersDialog extends DialogWrapper {
  /**
   * Key under which the dialog's size and location are remembered; the splitter proportion is
   * stored under the same string.
   */
  private static final String DIMENSION_SERVICE_KEY = "jetbrains.nodejs.interpreters-dialog";
  private static final String SPLITTER_KEY = "jetbrains.nodejs.interpreters-dialog";
  private static final String HELP_ID = "jetbrains.nodejs.interpreters-dialog.helpId";

  private final Project myProject;
  /**
   * Working copy of the interpreter list; the interpreter types only receive its contents in
   * showAndGetSelected after the dialog is confirmed with OK.
   */
  private final DefaultListModel<NodeJsInterpreter> myListModel;
  private final JBList myList;
  /**
   * When true, the remote type is listed and offered for adding, ahead of the local type.
   */
  private final boolean myEnableRemote;

  private final EditInterpreterView myEditView;
  private final JComponent myCenterPanelComponent;

  /**
   * When true, the dialog neither reads, marks nor writes a project default, and the Set as
   * Project Interpreter action stays hidden.
   */
  private final boolean myProjectDefaultField;
  /**
   * Row the renderer marks as project default; it is loaded from the manager only when
   * myProjectDefaultField is false, and written back on OK only if
   * myProjectDefaultInterpreterChanged is set.
   */
  private NodeJsInterpreter myProjectDefaultInterpreter;
  private boolean myProjectDefaultInterpreterChanged = false;

  public NodeJsInterpretersDialog(@NotNull Project project, boolean projectDefaultField, boolean enableRemote) {
    super(project, true);
    myProject = project;
    myEnableRemote = enableRemote;
    myListModel = new DefaultListModel<NodeJsInterpreter>();
    myList = new JBList(myListModel);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.getEmptyText().setText(getEmptyText());
    myProjectDefaultField = projectDefaultField;
    // Otherwise the default stays null and nothing gets marked.
    if (!projectDefaultField) {
      myProjectDefaultInterpreter = NodeJsInterpreterManager.getInstance(project).getDefault();
    }

    // The predicate flags the row equal to the current project default; with projectDefaultField
    // true it returns false for every row.
    myList.setCellRenderer(new NodeJsInterpreterRenderer(false, new Predicate<NodeJsInterpreter>() {
      @Override
      public boolean apply(@Nullable NodeJsInterpreter input) {
        if (input == null || projectDefaultField) {
          return false;
        }
        else {
          return input.equals(myProjectDefaultInterpreter);
        }
      }
    }));

    // Add opens a popup of choices, remove deletes the selected row, and edit opens the type's own
    // dialog; up/down moving is turned off, so list order stays the load and add order.
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myList)
      .setAddAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          performAddAction(button);
        }
      })
      .setRemoveAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          removeSelected();
        }
      })
      .setRemoveActionUpdater(new AnActionButtonUpdater() {
        @Override
        public boolean isEnabled(AnActionEvent e) {
          return myList.getSelectedIndex() >= 0;
        }
      })
      .setEditAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          editSelectedIfInplaceEditorUnavailable();
        }
      })
      .setEditActionUpdater(new AnActionButtonUpdater() {
        @Override
        public boolean isEnabled(AnActionEvent e) {
          // enable "Edit" only when the selected interpreter can't be edited in the right panel
          return isInplaceEditorUnavailable();
        }
      })
      .disableUpDownActions();

    JPanel decoratorPanel = decorator.createPanel();
    // A double left click opens the type's external edit dialog, but only when its type has no
    // in-place editor; returning false otherwise leaves the click to other handlers.
    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent event, int clickCount) {
        if (event.getButton() == 1 && clickCount == 2 && isInplaceEditorUnavailable()) {
          editSelectedIfInplaceEditorUnavailable();
          return true;
        }
        return false;
      }
    }.installOn(myList);

    decoratorPanel.setPreferredSize(new Dimension(JBUI.scale(550), JBUI.scale(300)));
    // The decorator wraps the list in a scroll pane; horizontal scrolling is switched off so long
    // names are cut instead of widening the list.
    JScrollPane pane = JBScrollPane.findScrollPane(myList);
    if (pane != null) {
      pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    myEditView = new EditInterpreterView();

    // Top-to-bottom split: the list gets 70% of the height and the editor panel the rest, with the
    // proportion saved under SPLITTER_KEY.
    JBSplitter splitter = new JBSplitter(SPLITTER_KEY, 0.7f);
    splitter.setOrientation(true);
    splitter.setFirstComponent(decoratorPanel);
    splitter.setSecondComponent(myEditView.getPanel());
    myCenterPanelComponent = splitter;

    setTitle("Node.js Interpreters");
    // init() builds the content through createCenterPanel, so myCenterPanelComponent must be
    // assigned before this call.
    init();

    myList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are skipped; the editor switches once the selection
        // settles.
        if (e.getValueIsAdjusting()) {
          return;
        }
        NodeJsInterpreter selected = getSelectedInterpreter();
        myEditView.edit(selected);
      }
    });

    configurePopupHandler();
    // Adding elements selects nothing, so the editor shows its empty hint until a row is selected.
    addInterpreters();
  }

  /**
   * Builds the right-click menu from the single Set as Project Interpreter action and binds any
   * shortcut the action carries to the list.
   */
  private void configurePopupHandler() {
    List<AnAction> actionList = ContainerUtil.<AnAction>newArrayList(new SetAsProjectInterpreterAction());
    DefaultActionGroup actionGroup = new DefaultActionGroup(actionList);
    for (AnAction action : actionList) {
      ShortcutSet shortcutSet = action.getShortcutSet();
      if (shortcutSet != null) {
        action.registerCustomShortcutSet(shortcutSet, myList);
      }
    }
    PopupHandler.installPopupHandler(myList, actionGroup, "unknown", ActionManager.getInstance());
    // Selecting the row under the pointer on press makes the context menu act on the clicked row
    // rather than on the previous selection.
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        int index = myList.locationToIndex(e.getPoint());
        if (index >= 0) {
          myList.setSelectedIndex(index);
        }
      }
    });
  }

  @Nullable
  private NodeJsInterpreter getSelectedInterpreter() {
    return NodeJsInterpreter.tryCast(myList.getSelectedValue());
  }

  /**
   * True only when a row is selected and its type lacks an in-place editor; no selection gives
   * false, which keeps Edit disabled.
   */
  private boolean isInplaceEditorUnavailable() {
    NodeJsInterpreter interpreter = getSelectedInterpreter();
    return interpreter != null && !interpreter.getType().isInplaceEditorAvailable();
  }

  /**
   * Opens the type's own edit dialog and replaces the row with the interpreter it returns; a null
   * result leaves the row unchanged.
   */
  private void editSelectedIfInplaceEditorUnavailable() {
    int selectedInd = myList.getSelectedIndex();
    if (selectedInd >= 0) {
      NodeJsInterpreter interpreter = NodeJsInterpreter.tryCast(myListModel.getElementAt(selectedInd));
      if (interpreter != null) {
        // The unchecked cast lets edit accept and return plain NodeJsInterpreter values.
        NodeJsInterpreterType<NodeJsInterpreter> interpreterType = (NodeJsInterpreterType<NodeJsInterpreter>) interpreter.getType();
        if (!interpreterType.isInplaceEditorAvailable()) {
          NodeJsInterpreter newInterpreter = interpreterType.edit(myProject, interpreter);
          if (newInterpreter != null) {
            myListModel.setElementAt(newInterpreter, selectedInd);
          }
        }
      }
    }
  }

  private void removeSelected() {
    int[] selected = myList.getSelectedIndices();
    if (selected.length == 0) {
      return;
    }
    // Removing from the highest index down keeps the indices still waiting to be removed from
    // shifting.
    Arrays.sort(selected);
    selected = ArrayUtil.reverseArray(selected);

    for (int selectedInd : selected) {
      myListModel.removeElementAt(selectedInd);
    }
    // select the element that now takes the place of the first removed one
    int selectInd = selected[0] - selected.length + 1;
    // With five rows, removing index 3 gives 3 - 1 + 1 = 3, which selects the row that moved up;
    // removing index 3 of four rows also gives 3, which is out of range, so nothing gets selected.
    if (0 <= selectInd && selectInd < myListModel.size()) {
      myList.setSelectedIndex(selectInd);
    }
  }

  /**
   * Fills the model type by type in enabledTypes order, so remote interpreters, when enabled, come
   * before local ones.
   */
  private void addInterpreters() {
    List<NodeJsInterpreterType> types = enabledTypes();
    for (NodeJsInterpreterType type : types) {
      List<NodeJsInterpreter> interpreters = type.getInterpreters();
      for (NodeJsInterpreter interpreter : interpreters) {
        myListModel.addElement(interpreter);
      }
    }
  }

  @NotNull
  private static String getEmptyText() {
    // The empty-list hint names the Add shortcut when one is bound, and falls back to a fixed
    // message when none is.
    ShortcutSet shortcutSet = CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.ADD);
    if (shortcutSet != null) {
      Shortcut shortcut = ArrayUtil.getFirstElement(shortcutSet.getShortcuts());
      if (shortcut != null) {
        String s = "Add interpreter with " + KeymapUtil.getShortcutText(shortcut);
        return s;
      }
    }
    return "No interpreters added";
  }

  @NotNull
  @Override
  protected DialogStyle getStyle() {
    DialogStyle style = DialogStyle.COMPACT;
    return style;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanelComponent;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myList;
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @NotNull
  private List<NodeJsInterpreterType> enabledTypes() {
    List<NodeJsInterpreterType> list = enabledTypes(myEnableRemote);
    return list;
  }

  /**
   * Remote type first when enabled, local type always last. Being static and package-visible, it
   * can be used without a dialog instance.
   */
  @NotNull
  static List<NodeJsInterpreterType> enabledTypes(boolean enableRemote) {
    List<NodeJsInterpreterType> enabledTypes = ContainerUtil.newArrayList();
    if (enableRemote) {
      enabledTypes.add(NodeJsRemoteInterpreterType.getInstance());
    }
    enabledTypes.add(NodeJsLocalInterpreterType.getInstance());
    return enabledTypes;
  }

  /**
   * Linear search by equals, returning -1 when absent; it keeps add from creating duplicates and
   * finds the row the in-place editor writes to.
   */
  private int findInterpreterIndex(@NotNull NodeJsInterpreter interpreter) {
    for (int i = 0; i < myListModel.getSize(); i++) {
      if (interpreter.equals(myListModel.getElementAt(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The popup's callback adds or selects the chosen interpreter; the popup opens at the button's
   * preferred point when it has one, else at the best position for its data context.
   */
  private void performAddAction(@NotNull AnActionButton button) {
    JBPopup popup = createAddPopup(myProject, enabledTypes(), button.getDataContext(), new Consumer<NodeJsInterpreter>() {
      @Override
      public void consume(@NotNull NodeJsInterpreter interpreter) {
        addIfNeededAndSelect(interpreter);
      }
    });
    RelativePoint point = button.getPreferredPopupPoint();
    if (point != null) {
      popup.show(point);
    }
    else {
      popup.showInBestPositionFor(button.getDataContext());
    }
  }

  /**
   * Fills the popup with one entry per type that creates a new interpreter through that type's
   * dialog, then one entry per interpreter each type suggests; whichever entry yields an
   * interpreter hands it to callback.
   */
  @NotNull
  public static JBPopup createAddPopup(@NotNull final Project project,
                                       @NotNull List<NodeJsInterpreterType> types,
                                       @NotNull DataContext dataContext,
                                       @NotNull final Consumer<NodeJsInterpreter> callback) {
    DefaultActionGroup group = new DefaultActionGroup();
    // one "Add <type>..." action per interpreter type
    for (NodeJsInterpreterType type : types) {
      group.add(new AddInterpreterTypeAction(project, type, callback));
    }
    // one action per interpreter suggested by each type
    for (NodeJsInterpreterType type : types) {
      List<NodeJsInterpreter> interpreters = type.getInterpretersSuggestedToAdd();
      for (NodeJsInterpreter interpreter : interpreters) {
        group.add(new AddInterpreterAction(interpreter, callback));
      }
    }

    ListPopup popup = JBPopupFactory.getInstance()
      .createActionGroupPopup(null, group, dataContext, false, true, true, null, -1, null);
    return popup;
  }

  @Override
  protected void doOKAction() {
    // Flushes the in-place editor into the model first, so the last edits are present when
    // showAndGetSelected reads the model after showAndGet returns.
    myEditView.apply();
    super.doOKAction();
  }

  /**
   *
   * @param selected to be selected interpreter
   * @return whether the dialog was confirmed, paired with the selected interpreter (null if cancelled)
   */
  @NotNull
  public Pair<Boolean, NodeJsInterpreter> showAndGetSelected(@Nullable NodeJsInterpreter selected) {
    // A preselected interpreter missing from the list is appended, so confirming the dialog also
    // saves it to its type.
    if (selected != null) {
      addIfNeededAndSelect(selected);
    }
    else {
      myList.clearSelection();
    }

    // showAndGet blocks until the dialog closes and is true only for OK.
    if (showAndGet()) {
      if (!myProjectDefaultField) {
        if (myProjectDefaultInterpreterChanged) {
          NodeJsInterpreterManager.getInstance(myProject).setDefault(myProjectDefaultInterpreter);
        }
      }
      // Groups the final rows by type and replaces each type's list, keeping list order within
      // each type.
      MultiMap<NodeJsInterpreterType, NodeJsInterpreter> group = MultiMap.create();
      for (int i = 0; i < myListModel.size(); i++) {
        NodeJsInterpreter interpreter = NodeJsInterpreter.tryCast(myListModel.elementAt(i));
        if (interpreter != null) {
          group.putValue(interpreter.getType(), interpreter);
        }
      }
      for (Map.Entry<NodeJsInterpreterType, Collection<NodeJsInterpreter>> entry : group.entrySet()) {
        NodeJsInterpreterType type = entry.getKey();
        type.setInterpreters(ContainerUtil.newArrayList(entry.getValue()));
      }
      // Types whose rows were all removed get an empty list; without this they would keep their
      // previous interpreters.
      for (NodeJsInterpreterType type : enabledTypes()) {
        if (!group.containsKey(type)) {
          type.setInterpreters(ContainerUtil.<NodeJsInterpreter>newArrayList());
        }
      }
      NodeJsInterpreter interpreter = getSelectedInterpreter();
      Pair pair = Pair.create(true, interpreter);
      return pair;
    }
    else {
      Pair pair = Pair.create(false, null);
      return pair;
    }
  }

  /**
   * Equal rows are found with equals, so an existing match is selected instead of adding a second
   * copy.
   */
  private void addIfNeededAndSelect(@NotNull NodeJsInterpreter interpreter) {
    int index = findInterpreterIndex(interpreter);
    if (index == -1) {
      myListModel.addElement(interpreter);
      index = myListModel.size() - 1;
    }
    myList.setSelectedIndex(index);
  }

  /**
   * Popup entry that opens a type's add dialog and forwards a non-null result to the callback; it
   * is hidden and disabled when the type reports itself unavailable.
   */
  private static class AddInterpreterTypeAction extends DumbAwareAction {

    private final Project myProject;
    private final NodeJsInterpreterType myType;
    private final Consumer<NodeJsInterpreter> myCallback;

    public AddInterpreterTypeAction(@NotNull Project project, @NotNull NodeJsInterpreterType type,
                                    @NotNull Consumer<NodeJsInterpreter> callback) {
      super("Add " + StringUtil.capitalize(type.getName()) + "...");
      myProject = project;
      myType = type;
      myCallback = callback;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      NodeJsInterpreter addedInterpreter = myType.showAddDialog(myProject);
      if (addedInterpreter != null) {
        myCallback.consume(addedInterpreter);
      }
    }

    @Override
    public void update(AnActionEvent e) {
      boolean available = myType.isAvailable();
      e.getPresentation().setEnabledAndVisible(available);
    }
  }

  /**
   * Popup entry for one interpreter a type suggests, labelled with its presentable name and passed
   * straight to the callback.
   */
  private static class AddInterpreterAction extends DumbAwareAction {
    private final NodeJsInterpreter myInterpreter;
    private final Consumer<NodeJsInterpreter> myCallback;

    public AddInterpreterAction(@NotNull NodeJsInterpreter interpreter, @NotNull Consumer<NodeJsInterpreter> callback) {
      super(interpreter.getPresentableName());
      myInterpreter = interpreter;
      myCallback = callback;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      myCallback.consume(myInterpreter);
    }
  }

  /**
   * Lower panel holding the selected type's in-place editor; it remembers the interpreter being
   * edited so the editor's state can be written back to its row when the selection changes or on
   * OK.
   */
  private class EditInterpreterView {

    private final BorderLayout myBorderLayout;
    private final JPanel myPanel;
    private NodeJsInterpreter myInterpreter;
    private NodeJsInterpreterEditor myEditor;

    public EditInterpreterView() {
      myBorderLayout = new BorderLayout();
      // The Ref lets the panel paint a StatusText that itself can only be created once the panel
      // exists.
      final Ref<StatusText> emptyTextRef = Ref.create();
      myPanel = new JPanel(myBorderLayout) {
        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          // The status text paints the "No interpreter selected" hint whenever myInterpreter is
          // null.
          emptyTextRef.get().paint(this, g);
        }
      };
      StatusText emptyText = new StatusText(myPanel) {
        @Override
        protected boolean isStatusVisible() {
          return myInterpreter == null;
        }
      };
      emptyText.setText("No interpreter selected");
      emptyTextRef.set(emptyText);
      myPanel.setBorder(DialogWrapper.ourDefaultBorder);
    }

    @NotNull
    public JPanel getPanel() {
      JPanel myPanel = this.myPanel;
      return myPanel;
    }

    /**
     * Replaces whatever sits in the center slot, and null leaves it empty; revalidate and repaint
     * make Swing lay out and show the change.
     */
    private void setComponent(@Nullable Component component) {
      Component prevChild = myBorderLayout.getLayoutComponent(BorderLayout.CENTER);
      if (prevChild != null) {
        myPanel.remove(prevChild);
      }
      if (component != null) {
        myPanel.add(component, BorderLayout.CENTER);
      }
      myPanel.revalidate();
      myPanel.repaint();
    }

    public void edit(@Nullable NodeJsInterpreter selected) {
      // Identity check rather than equals: reselecting the same object keeps the editor untouched.
      if (myInterpreter == selected) {
        return;
      }
      // Saves the previous interpreter's edits into its row before switching to the new one.
      apply();
      if (selected == null) {
        setComponent(null);
      }
      else {
        NodeJsInterpreterType oldType = myInterpreter != null ? myInterpreter.getType() : null;
        NodeJsInterpreterType newType = selected.getType();
        // The editor component is rebuilt only when the type changes; a switch within one type
        // reuses it and only reloads it through resetEditor.
        if (newType != oldType) {
          myEditor = newType.getEditor(myProject);
          setComponent(myEditor.getEditorComponent());
        }
        myEditor.resetEditor(selected);
      }
      myInterpreter = selected;
    }

    /**
     * Writes the editor's state back into the row that holds myInterpreter; if that row was
     * removed, the index is -1 and the edits are dropped.
     */
    private void apply() {
      if (myInterpreter != null) {
        int ind = findInterpreterIndex(myInterpreter);
        if (ind >= 0) {
          NodeJsInterpreter newInterpreter = myEditor.applyEditor();
          myListModel.set(ind, newInterpreter);
        }
      }
    }
  }

  /**
   * Marks the selected local interpreter as project default inside the dialog; the manager
   * receives it only on OK in showAndGetSelected.
   */
  private class SetAsProjectInterpreterAction extends DumbAwareAction {
    protected SetAsProjectInterpreterAction() {
      super("Set as Project Interpreter");
    }

    @Override
    public void update(AnActionEvent e) {
      NodeJsInterpreter interpreter = getSelectedInterpreter();
      // Visible only for local interpreters and only when the dialog manages the project default.
      boolean enabled = !myProjectDefaultField && interpreter instanceof NodeJsLocalInterpreter;
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      NodeJsInterpreter interpreter = getSelectedInterpreter();
      // Repeats the update condition, so nothing changes when it does not hold; repaint refreshes
      // the renderer's default marking.
      if (!myProjectDefaultField && interpreter instanceof NodeJsLocalInterpreter) {
        myProjectDefaultInterpreter = interpreter;
        myProjectDefaultInterpreterChanged = true;
        myList.repaint();
      }
    }
  }
}
