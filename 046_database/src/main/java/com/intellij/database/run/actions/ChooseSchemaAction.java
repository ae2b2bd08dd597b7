/*
 * Drives the console toolbar button that shows the console's current schema search path and opens
 * a popup for changing it. The update method builds the button label, and actionPerformed opens a
 * SchemasPopup for the console. SchemasPopup shows and edits a SchemaContainer through a MyStep
 * list step. The container holds the ordered search path, all other candidate namespaces and the
 * bound namespaces. Closing the popup with OK sends the container's path to the console via
 * switchSchema. Static helpers save the chosen path as a VFS attribute on the console file and
 * reapply it later, retrying once the model changes if the data source is still loading.
 */
package com.intellij.database.run.actions;

import com.intellij.database.DatabaseDataKeys;
import com.intellij.database.console.JdbcConsole;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.url.JdbcUrlParserUtil;
import com.intellij.database.datagrid.DataRequest;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.editor.DatabaseEditorHelper;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.Case;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseStep;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.RowsDnDSupport;
import com.intellij.ui.popup.list.ListPopupImpl;
import com.intellij.ui.popup.list.PopupListElementRenderer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.ui.EditableModel;
import com.intellij.util.ui.UIUtil;

import icons.DatabaseIcons;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChooseSchemaAction extends AlignedIconWithTextAction implements DumbAware {

  /**
   * Stored on the console's language file while a popup is open, so update() can label the button
   * from the popup's edited path rather than the console's applied one.
   */
  private static final Key<SchemasPopup> ACTIVE_POPUP = Key.create("ACTIVE_SCHEMA_POPUP");

  /**
   * Orders paths by display name with natural comparison, so numeric runs compare as numbers
   * rather than character by character.
   */
  private static final Comparator<ObjectPath> PATH_COMPARATOR = (o1, o2) -> StringUtil.naturalCompare(o1.getDisplayName(), o2.getDisplayName());

  /**
   * Opens the popup under the toolbar button, with the popup at least as wide as the button so the
   * two line up.
   */
  @Override
  public void actionPerformed(AnActionEvent e) {
    JdbcConsole console = JdbcConsole.findConsole(e);
    JComponent button = (JComponent)e.getPresentation().getClientProperty("customComponent");
    // The popup is anchored to the button component, so nothing is shown while the button is off
    // screen or when no console is found.
    if (button == null || !button.isShowing() || console == null) return;
    ObjectKind kind = DbImplUtil.getDatabaseDialect(console).getSearchPathObjectKind();
    if (kind == null) return;
    JBPopup popup = buildPopup(console);
    popup.setMinimumSize(button.getSize());
    popup.showUnderneathOf(button);
  }

  /**
   * Hides the action unless the console's dialect has a search-path object kind; otherwise it sets
   * the button label to the path, cut to 30 characters, and puts the full text in the description.
   */
  @Override
  public void update(AnActionEvent e) {
    JdbcConsole console = JdbcConsole.findConsole(e);
    JComponent button = (JComponent)e.getPresentation().getClientProperty("customComponent");
    ObjectKind kind = console == null ? null : DbImplUtil.getDatabaseDialect(console).getSearchPathObjectKind();
    if (kind == null) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    SchemasPopup schemasPopup = ACTIVE_POPUP.get(console.getLanguageConsole().getFile());
    List<ObjectPath> schemas;
    // An open popup wins over the console state, so the label follows edits before they are
    // applied.
    if (schemasPopup != null) {
      schemas = schemasPopup.myContainer.getPathItems();
    }
    else {
      schemas = SearchPath.getElements(console.getSearchPath());
      // When the console path is empty or of kind NONE, the namespaces saved by
      // scheduleSavedSchemaSwitch on the file are used instead; nulls from ObjectPath.of are
      // dropped.
      if (schemas.isEmpty() || schemas.get(0).kind == ObjectKind.NONE) {
        schemas = JBIterable.from(DatabaseDataKeys.SEARCH_PATH_KEY.get(console.getLanguageConsole().getFile()))
          .transform(object -> ObjectPath.of(object)).filter(Conditions.notNull()).toList();
      }
    }

    String fullText = !schemas.isEmpty() ? buildText(schemas) : "";
    // With nothing to show, the label is the kind name in lower case in angle brackets, e.g. kind
    // SCHEMA gives "<schema>".
    if (StringUtil.isEmpty(fullText)) {
      fullText = "<" + Case.LOWER.apply(kind.name()) + ">";
    }

    // A 45-character text becomes its first 30 characters followed by an ellipsis; the full text
    // stays available as the description.
    String text = fullText.length() <= 30 ? fullText : fullText.substring(0, 30) + "…";
    boolean visible = StringUtil.isNotEmpty(text);
    String tooltipText = "Switch current schema or user";
    Icon icon = UIUtil.isUnderDarcula() ? AllIcons.General.ComboArrow : AllIcons.General.ComboBoxButtonArrow;
    e.getPresentation().setEnabled(true);
    e.getPresentation().setVisible(visible);
    e.getPresentation().setText(text, false);
    e.getPresentation().setDescription(fullText);
    e.getPresentation().setDisabledIcon(icon);
    e.getPresentation().setIcon(icon);
    // The cast assumes the custom component is an ActionButtonWithText; the text goes left of the
    // arrow icon.
    if (button != null) {
      button.setToolTipText(tooltipText);
      ((ActionButtonWithText)button).setHorizontalTextPosition(SwingConstants.LEFT);
    }
  }

  /**
   * Joins paths with "; ", merging neighbours that share a parent into "parent: a, b". For
   * example, [db1.s1, db1.s2, db2.s3] gives "db1: s1, s2; " followed by the display name of
   * db2.s3. Only adjacent paths merge, so the list order decides the grouping.
   */
  @NotNull
  private static String buildText(List<ObjectPath> schemas) {
    StringBuilder res = new StringBuilder();
    int pos = 0;
    while (pos < schemas.size()) {
      if (res.length() != 0) res.append("; ");
      ObjectPath cur = schemas.get(pos);
      pos++;
      if (pos < schemas.size() && hasSameParent(cur, schemas.get(pos))) {
        res.append(StringUtil.join(getParentPath(cur), "."));
        res.append(": ");
        res.append(cur.getName()).append(", ").append(schemas.get(pos).getName());
        pos++;
        while (pos < schemas.size() && hasSameParent(cur, schemas.get(pos))) {
          res.append(", ").append(schemas.get(pos).getName());
          pos++;
        }
      }
      else {
        res.append(cur.getDisplayName());
      }
    }
    return res.toString();
  }

  /**
   * Drops the last segment; the path must have at least one segment, since an empty one would make
   * subList(0, -1) throw.
   */
  @NotNull
  private static List<String> getParentPath(@NotNull ObjectPath o1) {
    return o1.path.subList(0, o1.path.size() - 1);
  }

  /**
   * One-segment paths never merge, which also keeps getParentPath from being called on them.
   */
  private static boolean hasSameParent(@NotNull ObjectPath o1, @NotNull ObjectPath o2) {
    return o1.path.size() <= 1 || o2.path.size() <= 1 ? false : getParentPath(o1).equals(getParentPath(o2));
  }

  /**
   * Sorts namespaces into three lists: the current search path, others that the dialect can set as
   * a search path, and bound items. Bound items are those of the driver's bound kind that cannot
   * be set as a search path. It then builds the container and popup from these lists.
   */
  @NotNull
  private static JBPopup buildPopup(@NotNull final JdbcConsole console) {
    DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(console);
    Set<ObjectPath> visited = ContainerUtil.newHashSet();
    LocalDataSource dataSource = console.getDataSource();
    JBIterable<? extends DasNamespace> namespaces = DasUtil.getNamespaces(dataSource);
    DatabaseDriver driver = dataSource.getDatabaseDriver();
    DatabaseDriver.Bounds bounds = driver == null ? null : driver.getConnectionBounds();
    // The bound kind applies only when the driver declares bounds and, if those bounds are limited
    // to read-only mode, the data source is read-only; otherwise there is no bound kind.
    ObjectKind boundKind = bounds == null || bounds.inReadOnlyMode && !dataSource.isReadOnly() ? null : bounds.boundTo;
    // For models other than BasicModel, the distinct parents of all namespaces are placed first,
    // so containers such as databases become candidates too.
    if (!(dataSource.getModel() instanceof BasicModel)) namespaces = JBIterable.from(namespaces.transform(DasUtil.TO_PARENT).filter(DasNamespace.class).toSet()).append(namespaces);
    List<ObjectPath> paths = ContainerUtil.newArrayList();
    List<ObjectPath> bounded = ContainerUtil.newArrayList();
    Collection<ObjectPath> others = ContainerUtil.newArrayList();
    paths.addAll(SearchPath.getElements(console.getSearchPath()));
    // Marks path items as seen so the namespace loop below does not list them again under others.
    visited.addAll(paths);
    ObjectPath bound = null;
    // A path item that cannot be set as a search path and is of the bound kind leaves the path and
    // becomes the bound item; if several match, the last one wins.
    for (Iterator<ObjectPath> it = paths.iterator(); it.hasNext(); ) {
      ObjectPath path = it.next();
      if (dialect.sqlSetSearchPath(dataSource, SearchPath.of(path)) == null) {
        if (path.kind == boundKind) {
          it.remove();
          bound = path;
          bounded.add(path);
        }
      }
    }
    for (DasObject namespace : namespaces) {
      ObjectPath path = ObjectPath.of(namespace);
      // Skips namespaces without an ObjectPath and duplicates, since visited.add returns false for
      // a path already seen.
      if (path == null || !visited.add(path)) continue;
      if (dialect.sqlSetSearchPath(dataSource, SearchPath.of(path)) != null) {
        others.add(path);
      }
      else if (path.kind == boundKind) {
        bounded.add(path);
      }
    }
    // With no bound item in the path, the bound is guessed as the bound item whose path equals the
    // parent of the first path entry. For example, path entry db1.public picks the bound whose
    // path is [db1].
    if (bound == null && boundKind != null && !paths.isEmpty() && !paths.get(0).path.isEmpty()) {
      ObjectPath path = paths.get(0);
      List<String> list = path.path.subList(0, path.path.size() - 1);
      bound = ContainerUtil.find(bounded, candidate -> candidate.path.equals(list));
    }
    // Multi mode is chosen by autoMultiMode only when the dialect supports search paths and the
    // path has more than one entry.
    SchemasPopup popup = new SchemasPopup(console, SchemaContainer
      .autoMultiMode(paths, others, bounded, bound, dialect.supportsSearchPath(), PATH_COMPARATOR
      ), dialect.supportsSearchPath(), console.getLanguageConsole().getFile());
    return popup;
  }

  /**
   * List popup over a SchemaContainer, with up to 15 visible rows. Keyboard, mouse, drag-and-drop
   * and the right-hand control zone edit the container in place. Each edit ends in update(item),
   * which refreshes the list model from the container.
   */
  private static class SchemasPopup extends ListPopupImpl {
    public static final int MAX_ROW_COUNT = 15;

    private final JdbcConsole myConsole;
    private final boolean mySupportsMulti;
    private final UserDataHolder myHolder;
    private final SchemaContainer<ObjectPath> myContainer;

    public SchemasPopup(@NotNull final JdbcConsole console,
                        @NotNull final SchemaContainer<ObjectPath> container,
                        boolean supportsMulti, UserDataHolder holder) {
      super(new MyStep(container), MAX_ROW_COUNT);
      myConsole = console;
      mySupportsMulti = supportsMulti;
      myHolder = holder;
      myContainer = container;
      // The cast is only checked by an assert, which relies on the step passed to super being a
      // MyStep.
      MyStep step = ObjectUtils.tryCast(getStep(), MyStep.class);
      assert step != null;
      registerAction("Select schema", KeyEvent.VK_ENTER, 0, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // In single mode Enter picks the row as the whole path. In multi mode the path is
          // already edited in place, so Enter just closes with OK and the close listener applies
          // it.
          if (!myContainer.isMultiMode()) selectItem(getSelectedIdx());
          else closeOk(null);
        }
      });
      registerAction("Toggle schema", KeyEvent.VK_SPACE, 0, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          toggleItem(getSelectedIdx());
        }
      });
      // Bound items cannot be moved, so the move actions are disabled while one is selected.
      new AnAction("Move up") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          moveItem(getSelectedIdx(), true);
        }

        @Override
        public void update(AnActionEvent e) {
          e.getPresentation().setEnabled(!myContainer.isBound(myContainer.get(getSelectedIdx())));
        }
      }.registerCustomShortcutSet(CommonShortcuts.MOVE_UP, getList());
      new AnAction("Move down") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          moveItem(getSelectedIdx(), false);
        }

        @Override
        public void update(AnActionEvent e) {
          e.getPresentation().setEnabled(!myContainer.isBound(myContainer.get(getSelectedIdx())));
        }
      }.registerCustomShortcutSet(CommonShortcuts.MOVE_DOWN, getList());
      getList().addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Clicks outside any row give -1 and are ignored; list indices are mapped to container
          // indices because speed search can hide rows.
          int listIdx = getList().locationToIndex(e.getPoint());
          if (listIdx == -1) return;
          int idx = toContainerIdx(listIdx);
          ObjectPath item = myContainer.get(idx);
          // Ctrl+Click, or a click in the icon area at the row's right end, counts as a toggle.
          boolean ctrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0 || isInControlZone(listIdx, e.getPoint());
          if (mySupportsMulti &&
              (ctrl || myContainer.isMultiMode() && !myContainer.isBound(item))) {
            // A plain click in multi mode adds a non-bound item to the path but does not remove
            // one that is already in it; only a ctrl-style click removes.
            if (!myContainer.isInPath(idx) || ctrl) {
              toggleItem(idx);
            }
          }
          else {
            selectItem(idx);
          }
        }
      });
      // Repaints on every move so the renderer can switch icons to their hover versions as the
      // pointer enters or leaves the control zone.
      getList().addMouseMotionListener(new MouseMotionListener() {
        @Override
        public void mouseDragged(MouseEvent e) {
        }
        @Override
        public void mouseMoved(MouseEvent e) {
          getList().repaint();
        }
      });
      // Drag-and-drop reordering exists only when the dialect supports multiple path entries;
      // adding and removing rows through this model are not supported.
      if (mySupportsMulti) {
        RowsDnDSupport.install(getList(), new EditableModel() {
          @Override
          public void addRow() {
            throw new UnsupportedOperationException();
          }

          @Override
          public void exchangeRows(int oldIndex, int newIndex) {
            // The item is read before the container changes, so the selection can follow it to its
            // new row.
            ObjectPath item = myContainer.get(oldIndex);
            if (myContainer.isInPath(oldIndex)) {
              if (myContainer.isInPath(newIndex)) {
                myContainer.moveInPath(oldIndex, newIndex);
              }
              else {
                myContainer.removeFromPath(oldIndex);
              }
            }
            else {
              if (myContainer.isInPath(newIndex)) {
                // Dragging an outside item into the path region appends it at the end of the path,
                // whatever the drop row.
                myContainer.setInPath(oldIndex, true, false);
              }
            }
            update(item);
          }

          @Override
          public boolean canExchangeRows(int oldIndex, int newIndex) {
            return !myContainer.isBound(myContainer.get(oldIndex)) &&
                   (myContainer.isInPath(oldIndex) || myContainer.isInPath(newIndex));
          }

          @Override
          public void removeRow(int idx) {
            throw new UnsupportedOperationException();
          }
        });
      }
      addListener(new JBPopupListener.Adapter() {
        @Override
        public void onClosed(LightweightWindowEvent event) {
          // Only an OK close applies changes; an unchanged or null path does not call
          // switchSchema.
          if (!event.isOk()) return;
          SearchPath p = SearchPath.of(myContainer.getPathItems());
          if (p == null || p.equals(console.getSearchPath())) return;
          console.switchSchema(p, true);
        }
      });
      updateAdvertisement();
      // In single mode the width is at least twice the width of six characters of the list font,
      // the length of "Schema".
      if (!supportsMulti) {
        int w = GuiUtils.getSizeByChars("Schema".length(), getList()).width * 2;
        Dimension size = getContent().getPreferredSize();
        setSize(new Dimension(Math.max(size.width, w), size.height));
      }
      else {
        Dimension size = getContent().getPreferredSize();
        Dimension vSize = getList().getPreferredScrollableViewportSize();
        Dimension cellSize = getListElementRenderer().getListCellRendererComponent(
          getList(), new ObjectPath(ObjectKind.NONE, Collections.singletonList("A")), Integer.MAX_VALUE, false, false).getPreferredSize();
        // The height allows for the working item count clamped to 3..15, plus one row. For
        // example, 20 items give 16 rows and a single item gives 4. The row height comes from
        // rendering a sample "A" item.
        double rows = Math.min(MAX_ROW_COUNT, Math.max(3, myContainer.getWorkingItemsCount())) + 1;
        int h = size.height - vSize.height + (int)(cellSize.height * rows);
        setSize(new Dimension(size.width, h));
      }
      getList().getSelectionModel().addListSelectionListener(e -> updateAdvertisement());
      // Registered last, after setup, so update() sees this popup's container; dispose removes it.
      ACTIVE_POPUP.set(myHolder, this);
    }

    /**
     * Picking a bound item makes it the current bound and keeps the popup open to choose within
     * it. If the console's current namespace already names that object at the item's kind, it
     * sends "set search_path to default" and cancels instead. Any other item replaces the whole
     * path, and the popup closes with OK.
     */
    public void selectItem(int idx) {
      ObjectPath item = myContainer.get(idx);
      ObjectPath cur = myConsole.getCurrentNamespace();
      if (myContainer.isBound(item)) {
        myContainer.setCurrentBound(item);
        if (cur != null && item.getName().equals(JdbcUrlParserUtil.getObjectItem(cur, item.kind))) {
          myConsole.getMessageBus().getDataProducer().
            processRequest(DataRequest.newRequest(myConsole, myConsole.getCurrentTx(), "set search_path to default"));
          cancel();
          return;
        }
      }
      else {
        // With append false, setInPath clears the path and leaves only this item.
        myContainer.setInPath(idx, false, false);
      }
      update(item);
      closeOk(null);
    }

    @Override
    public JList<ObjectPath> getList() {
      return super.getList();
    }

    private int getSelectedIdx() {
      return toContainerIdx(getSelectedIndex());
    }

    /**
     * Items are matched by the container's indexOf, so a row filtered by speed search still maps
     * to its real container index.
     */
    private int toContainerIdx(int idx) {
      return myContainer.indexOf(ObjectUtils.tryCast(getListModel().get(idx), ObjectPath.class));
    }

    /**
     * Compares by identity against the current, possibly filtered, list model and returns -1 when
     * the item is not shown or idx is outside the container.
     */
    private int toListIdx(int idx) {
      if (idx < 0 || idx >= myContainer.getItems().size()) return -1;
      ObjectPath item = myContainer.getItems().get(idx);
      int sz = getListModel().getSize();
      for (int i = 0; i < sz; i++) {
        if (getListModel().get(i) == item) return i;
      }
      return -1;
    }

    /**
     * The zone is the cell's right part, 1.2 row heights wide. For example, a cell 200 wide and 20
     * high at x=0 has its zone at x > 176.
     */
    private boolean isInControlZone(int index, Point pt) {
      Rectangle bounds = getList().getCellBounds(index, index);
      return bounds.contains(pt) && pt.x > bounds.x + bounds.width - bounds.height * 1.2;
    }

    /**
     * A bound item becomes the current bound. A non-bound item flips in or out of the path, and
     * the selection moves to a neighbouring row.
     */
    private void toggleItem(int idx) {
      if (!mySupportsMulti) return;
      ObjectPath item = myContainer.get(idx);
      if (myContainer.isBound(item)) {
        myContainer.setCurrentBound(item);
      }
      else {
        boolean inPath = myContainer.isInPath(idx);
        // The last path entry cannot be removed, so the path never becomes empty through a toggle.
        if (inPath && myContainer.currentSize() < 2) return;
        int newIdx;
        if (inPath) {
          myContainer.removeFromPath(idx);
          // After a removal the selection stays at the same index if that row is still in the
          // path, otherwise it moves up one, not below 0. After an add it moves down one, capped
          // at the last item.
          newIdx = myContainer.isInPath(idx) ? idx : Math.max(idx - 1, 0);
        }
        else {
          myContainer.setInPath(idx, true, false);
          newIdx = Math.min(idx + 1, myContainer.getItems().size() - 1);
        }
        item = myContainer.get(newIdx);
      }
      update(item);
    }

    /**
     * Only in multi mode. Moving past either end of the path drops the item out of it, as long as
     * two or more entries remain. An item outside the path joins it at the end when moving up, or
     * at the front when moving down.
     */
    private void moveItem(int idx, boolean up) {
      if (!myContainer.isMultiMode()) return;
      ObjectPath item = myContainer.get(idx);
      if (myContainer.isInPath(idx)) {
        if (!up && idx + 1 == myContainer.currentSize() ||
            up && idx == 0) {
          if (myContainer.currentSize() < 2) return;
          myContainer.removeFromPath(idx);
        }
        else {
          // moveInPath takes an insertion point counted before removal, so moving down passes idx
          // + 2. For example, with [a, b, c], moving a down calls moveInPath(0, 2) and gives [b,
          // a, c].
          myContainer.moveInPath(idx, idx + (up ? -1 : 2));
        }
      }
      else {
        myContainer.setInPath(idx, true, !up);
      }
      update(item);
    }

    /**
     * Shows a hint for the current mode: how to enter multi mode, how to reorder a selected path
     * entry, or how to add and apply.
     */
    private void updateAdvertisement() {
      if (mySupportsMulti) {
        if (!myContainer.isMultiMode()) {
          setAdText("<html>Add schemas to search path<br>with Ctrl+Click or Space</html>");
        }
        else if (myContainer.isInPath(getSelectedIdx())) {
          setAdText("<html>To reorder, drag or press<br>" +
                    KeymapUtil.getShortcutsText(CommonShortcuts.MOVE_UP.getShortcuts()) + " or " +
                    KeymapUtil.getShortcutsText(CommonShortcuts.MOVE_DOWN.getShortcuts()) + "</html>");
        }
        else {
          setAdText("<html>To add, click or press Space.<br>Apply with Enter</html>");
        }
      }
    }

    /**
     * Clears the shared key only if it still points to this popup, so a newer popup registered on
     * the same file is left in place.
     */
    @Override
    public void dispose() {
      super.dispose();
      if (ACTIVE_POPUP.get(myHolder) == this) ACTIVE_POPUP.set(myHolder, null);
    }

    /**
     * A mouse-driven cancel, such as a click outside the popup, is turned into an OK close, so
     * in-place edits are applied.
     */
    @Override
    public void cancel(InputEvent e) {
      if (e instanceof MouseEvent) setOk(true);
      super.cancel(e);
    }

    /**
     * Returning false stops the base popup from treating clicks as choices; the custom mouse
     * listener handles them.
     */
    @Override
    protected boolean isActionClick(MouseEvent e) {
      return false;
    }

    /**
     * Reloads the list model from the container's current items, then reselects and scrolls to the
     * item, which may have moved.
     */
    private void update(ObjectPath item) {
      getListModel().updateOriginalList();
      if (item != null) getList().setSelectedValue(item, true);
      getList().validate();
      getList().repaint();
    }

    /**
     * Uses a smaller font for separators and puts an action icon on the right only for the
     * selected row when multi-path is supported.
     */
    @Override
    protected ListCellRenderer<ObjectPath> getListElementRenderer() {
      return new PopupListElementRenderer<ObjectPath>(this) {
        {
          Font font = mySeparatorComponent.getFont();
          mySeparatorComponent.setFont(font.deriveFont(UIUtil.getFontSize(UIUtil.FontSize.MINI)));
        }

        @Override
        protected void customizeComponent(JList<? extends ObjectPath> list, ObjectPath value, boolean isSelected) {
          super.customizeComponent(list, value, isSelected);
          myNextStepLabel.setVisible(true);
          Icon icon = null;
          if (isSelected && mySupportsMulti) {
            int pos = myContainer.indexOf(value);
            // The pointer position is read live, so the icon's hover state follows the mouse
            // without a mouse event for this row.
            Point pt = MouseInfo.getPointerInfo().getLocation();
            SwingUtilities.convertPointFromScreen(pt, SchemasPopup.this.getList());
            boolean ctrl = isInControlZone(toListIdx(pos), pt);
            // The current bound gets no icon. Other bounds get a left arrow. Non-bound rows get
            // add only in single mode, and remove only in multi mode with at least two path
            // entries.
            if (myContainer.isCurrentBound(value)) {
              icon = null;
            }
            else if (myContainer.isBound(value)) {
              icon = ctrl ? AllIcons.General.ComboArrowLeft : AllIcons.General.ComboArrowLeftPassive;
            }
            else {
              Icon add = ctrl ? DatabaseIcons.Add_hover : DatabaseIcons.Add;
              if (myContainer.isMultiMode()) add = null;
              Icon del = ctrl ? AllIcons.Welcome.Project.Remove_hover : AllIcons.Welcome.Project.Remove;
              if (!myContainer.isMultiMode() || myContainer.currentSize() < 2) del = null;
              icon = myContainer.isInPath(pos) ? del : add;
            }
          }
          myNextStepLabel.setIcon(icon);
        }
      };
    }

    /**
     * Supplies the container's items, labels and separators to the list popup; choosing a row here
     * does nothing, because selection is handled by SchemasPopup.
     */
    private static class MyStep extends BaseStep<ObjectPath> implements ListPopupStep<ObjectPath> {
      public static final String SEARCH_PATH = "Search Path";

      private final ListSeparator mySelectBoundSeparator = new ListSeparator("Select Database");
      private final ListSeparator myAvailSeparator = new ListSeparator("Add to Search Path");
      private final SchemaContainer<ObjectPath> myContainer;

      private MyStep(final SchemaContainer<ObjectPath> container) {
        myContainer = container;
      }

      /**
       * When bounds exist, non-bound rows outside the multi-mode path are indented two spaces so
       * they sit under their database; rows use the plain name, not the display name.
       */
      @Override
      @NotNull
      public String getTextFor(ObjectPath value) {
        if (value == null) return "";
        if (!myContainer.hasBounds()) return value.getDisplayName();
        return !myContainer.isBound(value) && (!myContainer.isInPath(value) || !myContainer.isMultiMode())
            ? "  " + value.getName()
            : value.getName();
      }

      /**
       * Checked in this order: the "Select Database" header above the first non-current bound, the
       * "Add to Search Path" header above the first item after the path, then the search-path
       * header over row 0 in multi mode.
       */
      @Override
      @Nullable
      public ListSeparator getSeparatorAbove(final ObjectPath value) {
        int index = myContainer.getItems().indexOf(value);
        return myContainer.isBoundsSeparator(index) ? mySelectBoundSeparator :
               myContainer.isSeparator(index) ? myAvailSeparator :
               index == 0 && myContainer.isMultiMode() ? getCurSeparator() :
               null;
      }

      /**
       * The title names the current bound when one is set, e.g. "Search Path (db1)" using its
       * display name.
       */
      @NotNull
      protected ListSeparator getCurSeparator() {
        ObjectPath bound = myContainer.myCurrentBound;
        ListSeparator separator = new ListSeparator(SEARCH_PATH + (bound == null ? "" : " (" + bound.getDisplayName() + ")"));
        return separator;
      }

      @Override
      public int getDefaultOptionIndex() {
        return 0;
      }

      @Override
      @NotNull
      public List<ObjectPath> getValues() {
        return myContainer.getItems();
      }

      @Override
      public boolean isSelectable(final ObjectPath value) {
        return value != null;
      }

      @Override
      @Nullable
      public Icon getIconFor(final ObjectPath aValue) {
        return null;
      }

      @Override
      @Nullable
      public String getTitle() {
        return null;
      }

      @Override
      @Nullable
      public PopupStep onChosen(final ObjectPath selectedValue, final boolean finalChoice) {
        return null;
      }

      @Override
      public boolean hasSubstep(final ObjectPath selectedValue) {
        return false;
      }

      @Override
      public void canceled() {
      }

      @Override
      public boolean isSpeedSearchEnabled() {
        return true;
      }

      @Override
      public boolean isAutoSelectionEnabled() {
        return false;
      }

      /**
       * Speed search may hide any row in single mode, but in multi mode it never hides path
       * entries.
       */
      @Override
      public boolean canBeHidden(ObjectPath value) {
        return !myContainer.isMultiMode() || !myContainer.isInPath(myContainer.getItems().indexOf(value));
      }
    }
  }

  /**
   * Holds the ordered path, all items sorted by the comparator and the sorted bound items. It
   * derives a cached display list from them in getAllItems. Every change must call updateAllItems
   * so the cache is rebuilt.
   */
  private static class SchemaContainer<T> {
    private final List<T> myPathItems;
    private final List<T> myItems;
    private final List<T> myBounds;
    /**
     * The bound whose children are shown; null means the user still has to pick one when bounds
     * exist.
     */
    private T myCurrentBound;
    /**
     * Set as a side effect of getAllItems; it marks where the "Select Database" separator goes.
     */
    private T myFirstNonCurrentBound;

    private List<T> myAllItems; // cached, reset by updateAllItems()

    private boolean myMultiMode;
    private final Comparator<T> myComp;

    /**
     * Creates a container in multi mode if multi mode is supported and path contains more than one item
     */
    public static <T> SchemaContainer<T> autoMultiMode(@NotNull List<T> path, @NotNull Collection<T> other, @NotNull List<T> bounds,
                                                       @Nullable T currentBound, boolean supportMulti, Comparator<T> comp) {
      List<T> res = ContainerUtil.newArrayList(path);
      res.addAll(other);
      res.addAll(bounds);
      // Items are path, then others, then bounds; the constructor sorts them.
      return new SchemaContainer<>(path, bounds, res, currentBound, supportMulti && path.size() > 1, comp);
    }

    public SchemaContainer(@NotNull List<T> pathItems, @NotNull List<T> bounds, @NotNull List<T> items,
                           @Nullable T currentBound, boolean multiMode, Comparator<T> comp) {
      myPathItems = pathItems;
      myItems = items;
      myBounds = bounds;
      myCurrentBound = currentBound;
      // Starts true so that setMultiMode below is a no-op for true and clears the cache for false.
      myMultiMode = true;
      myComp = comp;
      // The items and bounds passed in are sorted, while the path keeps its search order; all are
      // later changed in place, so the container owns them from here on.
      Collections.sort(myItems, myComp);
      Collections.sort(myBounds, myComp);

      setMultiMode(multiMode);
    }

    public void setMultiMode(boolean multi) {
      if (myMultiMode == multi) return;
      myMultiMode = multi;
      updateAllItems();
    }

    /**
     * Finds the longest run of non-bound items in sorted order and adds the bound count. For
     * example, sorted [b1, s1, s2, b2, s3] with bounds b1 and b2 gives runs of 2 and 1, so 2 + 2 =
     * 4.
     */
    public int getWorkingItemsCount() {
      int cur = 0;
      int max = 0;
      for (T item : myItems) {
        if (myBounds.contains(item)) {
          cur = 0;
        }
        else {
          max = Math.max(max, ++cur);
        }
      }
      return max + myBounds.size();
    }

    public boolean hasBounds() {
      return !myBounds.isEmpty();
    }

    public boolean isBound(@Nullable T value) {
      return myBounds.contains(value);
    }

    public boolean isCurrentBound(@NotNull T value) {
      return myCurrentBound == value;
    }

    /**
     * Picking a bound always switches to multi mode and rebuilds the list around the new bound.
     */
    public void setCurrentBound(@Nullable T item) {
      setMultiMode(true);
      myCurrentBound = item;
      updateAllItems();
    }

    /**
     * Rebuilding the list can also change the path. With no current bound but with bounds, the
     * path is cleared and only bounds are listed. With a current bound, the path is cut down to
     * that bound's items.
     */
    @NotNull
    public List<T> getAllItems() {
      if (myAllItems == null) {
        if (myCurrentBound == null) {
          if (!myBounds.isEmpty()) {
            myPathItems.clear();
            myAllItems = ContainerUtil.newArrayList(myBounds);
          }
          else {
            // Without bounds the list is the path followed by all items, with repeats removed, so
            // path entries appear only in their path position.
            myAllItems = JBIterable.from(myPathItems).append(myItems).unique().toList();
          }
          myFirstNonCurrentBound = null;
        }
        else {
          // The first bound that is not the current one; with fewer than two bounds there is none.
          myFirstNonCurrentBound = myBounds.size() < 2 ? null : myBounds.get(0);
          if (myFirstNonCurrentBound == myCurrentBound) myFirstNonCurrentBound = myBounds.get(1);
          Set<T> goodItems = ContainerUtil.newLinkedHashSet();
          // Walks the sorted items. It waits for the current bound, then collects it and every
          // following non-bound item until the next bound. For example, [b1, s1, s2, b2] with
          // current b1 collects b1, s1, s2.
          for (int state = 0, i = 0, n = myItems.size(); i < n; i++) {
            T item = myItems.get(i);
            if (state == 0) {
              if (item == myCurrentBound) {
                goodItems.add(item);
                state++;
              }
            }
            else if (state == 1) {
              if (myBounds.contains(item)) {
                state++;
              }
              else {
                goodItems.add(item);
              }
            }
          }
          myPathItems.removeIf(p -> !goodItems.contains(p));
          myAllItems =
              myMultiMode
              ? JBIterable.from(myPathItems).append(goodItems).append(myBounds).unique().toList()
              : JBIterable.from(goodItems).append(myBounds).unique().toList();
        }
      }
      return myAllItems;
    }

    public void updateAllItems() {
      myAllItems = null;
    }

    /**
     * Out-of-range indexes return null rather than throwing, so callers with -1 from a failed
     * lookup get null.
     */
    public T get(int i) {
      return isValid(i) ? getAllItems().get(i) : null;
    }

    /**
     * Comparison is by equals through List.indexOf; null maps to -1.
     */
    public int indexOf(@Nullable T item) {
      return item == null ? -1 : getAllItems().indexOf(item);
    }

    private boolean isValid(int i) {
      return i >= 0 && i < myItems.size();
    }

    public int currentSize() {
      return myPathItems.size();
    }

    /**
     * Does nothing for items already in the path. Appending switches to multi mode and adds at the
     * end, or at the front when first is true. Otherwise the path is replaced by the single item.
     */
    public void setInPath(int index, boolean append, boolean first) {
      if (!isValid(index)) return;
      if (isInPath(index)) {
        return;
      }
      T item = get(index);
      if (append) {
        if (!myMultiMode) setMultiMode(true);
        myPathItems.add(first ? 0 : myPathItems.size(), item);
      }
      else {
        myPathItems.clear();
        myPathItems.add(item);
      }
      updateAllItems();
    }

    /**
     * Removal is by value, so it is safe even though the item's index shifts afterwards.
     */
    public void removeFromPath(int index) {
      if (!isValid(index)) return;
      if (!isInPath(index)) {
        return;
      }
      myPathItems.remove(get(index));
      updateAllItems();
    }

    /**
     * from and to count slots before removal, so from == to or from + 1 == to leaves the order
     * unchanged. For example, [a, b, c] with from 2 and to 1 becomes [a, c, b].
     */
    public void moveInPath(int from, int to) {
      assert myMultiMode;
      assert from < myPathItems.size();
      assert to <= myPathItems.size();
      if (from == to || from + 1 == to) return;
      if (from > to) {
        myPathItems.add(to, myPathItems.remove(from));
      }
      else {
        myPathItems.add(to - 1, myPathItems.remove(from));
      }
      updateAllItems();
    }

    /**
     * In multi mode the path leads the list, so a row is in the path when its index is below the
     * path size. In single mode only the row equal to the first path entry counts.
     */
    public boolean isInPath(int index) {
      return myMultiMode ? index < myPathItems.size() : !myPathItems.isEmpty() && get(index) == myPathItems.get(0);
    }

    public boolean isInPath(T item) {
      return myPathItems.contains(item);
    }

    public boolean isMultiMode() {
      return myMultiMode;
    }

    /**
     * The first row after the path, marked only in multi mode.
     */
    public boolean isSeparator(int index) {
      return myMultiMode && index == myPathItems.size();
    }

    public boolean isBoundsSeparator(int index) {
      return myMultiMode && myFirstNonCurrentBound != null && get(index) == myFirstNonCurrentBound;
    }

    @NotNull
    public List<T> getItems() {
      return getAllItems();
    }

    /**
     * If the path is empty but a bound is current, the bound alone is reported as the path; the
     * close listener and update() rely on this.
     */
    @NotNull
    public List<T> getPathItems() {
      return myPathItems.isEmpty() && myCurrentBound != null ? Collections.singletonList(myCurrentBound) : myPathItems;
    }
  }

  /**
   * Persistent per-file VFS attribute that holds the serialized search path chosen for a console
   * file.
   */
  private static final FileAttribute SELECTED_SEARCH_PATH_ATTR = new FileAttribute("datasource_namespace", 2, true);

  /**
   * Reapplies the saved search path to a console, then records the resolved namespaces on the
   * console file; update() shows these when the console path is empty.
   */
  public static void scheduleSavedSchemaSwitch(@NotNull final JdbcConsole console) {
    List<DasNamespace> o = getSchemaToSwitchToInner(console);
    if (o == null) return;
    // Nothing happens when the data source gives no auto-switch path.
    com.intellij.database.util.SearchPath path = DbImplUtil.getAutoSwitchPath(console.getDataSource(), com.intellij.database.util.SearchPath.of(ContainerUtil.map(o, com.intellij.database.util.ObjectPaths::of)));
    if (path == null) return;
    console.switchSchema(path, false);
    DatabaseDataKeys.SEARCH_PATH_KEY.set(console.getLanguageConsole().getFile(), o);
  }

  /**
   * Returns null when nothing usable is saved or the first resolved namespace is neither a schema
   * nor a database. Saved entries that cannot be found in the data source are dropped.
   */
  @Nullable
  private static List<DasNamespace> getSchemaToSwitchToInner(@NotNull final JdbcConsole console) {
    DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(console);
    SearchPath schemaPaths = getSelectedSearchPath(console.getLanguageConsole().getVirtualFile(), dialect);
    if (schemaPaths == null || schemaPaths.getCurrent().kind == ObjectKind.NONE) return null;

    final LocalDataSource localDataSource = console.getDataSource();
    if (!localDataSource.isLoading()) {
      List<DasNamespace> o = JBIterable.from(SearchPath.getElements(schemaPaths))
        .transform(objectPath -> DatabaseEditorHelper.findNamespace(console.getProject(), localDataSource, objectPath))
        .filter(Conditions.notNull()).toList();
      DasNamespace item = ContainerUtil.getFirstItem(o);
      return item != null && (item.getKind() == ObjectKind.SCHEMA || item.getKind() == ObjectKind.DATABASE) ? o : null;
    }

    // data source is still loading: retry once the model changes
    Project project = console.getProject();
    // Tied to the console, so the listener goes away with the console even if the model never
    // changes.
    Disposable listenerDisposable = Disposer.newDisposable();
    Disposer.register(console, listenerDisposable);

    DbPsiFacade.getInstance(project).addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      @Override
      public void modificationCountChanged(DbPsiFacade psiFacade) {
        // Disposed before retrying, so the listener fires once; the retry may register a fresh one
        // if loading is still going on.
        Disposer.dispose(listenerDisposable);
        scheduleSavedSchemaSwitch(console);
      }
    }, listenerDisposable);
    return null;
  }

  /**
   * A null path is passed to SearchPath.serialize, so the stored attribute reflects clearing the
   * choice as well.
   */
  public static void setSelectedSearchPath(@NotNull final VirtualFile file, @Nullable SearchPath schemaPaths) {
    DbImplUtil.writeVFSAttributeSafe(file, SELECTED_SEARCH_PATH_ATTR, SearchPath.serialize(schemaPaths));
  }

  /**
   * Decodes the stored attribute with the dialect's meta model; the result can be null.
   */
  @Nullable
  private static SearchPath getSelectedSearchPath(@NotNull final VirtualFile file, @NotNull final DatabaseDialectEx dialect) {
    return SearchPath.deserializeList(DbImplUtil.readVFSAttributeSafe(file, SELECTED_SEARCH_PATH_ATTR), dialect.getMetaModel());
  }
}
