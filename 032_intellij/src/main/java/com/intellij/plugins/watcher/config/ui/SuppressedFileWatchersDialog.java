/*
 * Dialog for editing a list of suppressed task names. Each name is shown with the icon and tooltip
 * of the consumer template of the same name. Toolbar actions add and remove entries. Add opens a
 * popup of templates from the registered BackgroundTaskConsumer extensions whose names are not
 * listed yet, and appends the chosen name. Callers read the edited list back through
 * getSuppressedTaskNames.
 */
package com.intellij.plugins.watcher.config.ui;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugins.watcher.BackgroundTaskBundle;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBUI;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SuppressedFileWatchersDialog extends DialogWrapper {

  private final JBList myList;
  private final JPanel myCenterPanel;
  private final Project myProject;
  /**
   * Name-to-template cache used by the cell renderer. It is filled on the first lookup and then
   * reused, so templates are read once per dialog.
   */
  private ImmutableMap<String, TaskOptions> myCachedTaskByNameMap;

  public SuppressedFileWatchersDialog(@NotNull Project project, @NotNull List<String> suppressedTaskNames) {
    super(project, true);
    myProject = project;
    setTitle("Suppressed File Watchers");

    // The add and remove actions cast this list's model to DefaultListModel, so the list must keep
    // a model of that type.
    myList = new JBList(suppressedTaskNames);
    myList.setCellRenderer(new ListCellRendererWrapper<String>() {
      @Override
      public void customize(JList list, String value, int index, boolean selected, boolean hasFocus) {
        TaskOptions task = getCachedTaskByNameMap().get(value);
        if (task != null) {
          setIcon(task.getFileType().getIcon());
          String description = task.getDescription();
          if (StringUtil.isNotEmpty(description)) {
            setToolTipText(description);
          }
        }
        else {
          // A name with no matching template gets a blank 16x16 icon, so its text lines up with
          // rows that have icons.
          setIcon(new EmptyIcon(16, 16));
        }
        setText(value);
      }
    });
    myList.setEmptyText(BackgroundTaskBundle.message("settings.no.watchers.suppressed"));

    // Up and down actions are disabled because the order of suppressed names carries no meaning
    // here.
    myCenterPanel = ToolbarDecorator.createDecorator(myList)
      .disableUpDownActions()
      .setAddAction(new AddSuppressedTaskRunnable())
      .setRemoveAction(new RemoveSuppressedTaskRunnable())
      .createPanel();
    myCenterPanel.setPreferredSize(JBUI.size(300, 200));

    // Must run after myCenterPanel is assigned, because DialogWrapper builds its content from
    // createCenterPanel.
    init();
  }

  @NotNull
  private Map<String, TaskOptions> getCachedTaskByNameMap() {
    //noinspection ConstantConditions
    if (myCachedTaskByNameMap != null) return myCachedTaskByNameMap;
    // Keys each template by its name. If two consumers share a name, the later one in extension
    // order wins.
    Map<String, TaskOptions> map = ContainerUtil.newHashMap();
    for (BackgroundTaskConsumer consumer : BackgroundTaskConsumer.EP_NAME.getExtensions()) {
      TaskOptions options = consumer.getOptionsTemplate();
      map.put(options.getName(), options);
    }
    // Stores an immutable copy for later calls. This first call returns the freshly built map,
    // which has the same entries.
    myCachedTaskByNameMap = ImmutableMap.copyOf(map);
    return map;
  }

  @NotNull
  public List<String> getSuppressedTaskNames() {
    ListModel model = myList.getModel();
    // Copies only String elements, so the result holds exactly the names currently shown, in list
    // order.
    List<String> result = ContainerUtil.newArrayListWithCapacity(model.getSize());
    for (int i = 0; i < model.getSize(); i++) {
      Object obj = model.getElementAt(i);
      if (obj instanceof String) {
        result.add((String)obj);
      }
    }
    return result;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  private class AddSuppressedTaskRunnable implements AnActionButtonRunnable {

    @Override
    public void run(AnActionButton button) {
      // Offers only templates whose names are not listed yet, so the same name cannot be added
      // twice. If all are listed, the popup is empty.
      List<TaskOptions> optionsList = getTasksToSuppress();
      ListPopupStep<TaskOptions> step = new BaseListPopupStep<TaskOptions>(null, optionsList) {
        @NotNull
        @Override
        public String getTextFor(TaskOptions task) {
          //noinspection ConstantConditions
          return task.getName();
        }

        @Override
        public Icon getIconFor(TaskOptions task) {
          return task.getFileType().getIcon();
        }

        @Override
        public PopupStep onChosen(TaskOptions task, boolean finalChoice) {
          if (task != null) {
            ((DefaultListModel)myList.getModel()).addElement(task.getName());
            // Selects the row that was just appended, which is always the last one.
            int size = myList.getModel().getSize();
            if (size > 0) {
              myList.setSelectedIndex(size - 1);
            }
            myList.repaint();
            myList.requestFocus();
          }
          // FINAL_CHOICE closes the popup after one pick.
          return FINAL_CHOICE;
        }
      };
      ListPopup popup = JBPopupFactory.getInstance().createListPopup(step);
      RelativePoint point = button.getPreferredPopupPoint();
      // Falls back to centering the popup in the project window when the button gives no anchor
      // point.
      if (point != null) {
        popup.show(point);
      }
      else {
        popup.showCenteredInCurrentWindow(myProject);
      }
    }
  }

  @NotNull
  private List<TaskOptions> getTasksToSuppress() {
    // Uses a set of the current names, so each template check is a single lookup.
    Set<String> suppressedTaskNames = ContainerUtil.newHashSet(getSuppressedTaskNames());
    List<TaskOptions> optionsList = ContainerUtil.newArrayList();
    for (BackgroundTaskConsumer consumer : BackgroundTaskConsumer.EP_NAME.getExtensions()) {
      TaskOptions options = consumer.getOptionsTemplate();
      if (!suppressedTaskNames.contains(options.getName())) {
        optionsList.add(options);
      }
    }
    return optionsList;
  }

  private class RemoveSuppressedTaskRunnable implements AnActionButtonRunnable {

    @Override
    public void run(AnActionButton button) {
      int index = myList.getSelectedIndex();
      // Does nothing when no row is selected, because getSelectedIndex returns -1 then.
      if (index >= 0) {
        ((DefaultListModel)myList.getModel()).remove(index);
        int size = myList.getModel().getSize();
        if (size > 0) {
          // Keeps the selection at the same position, or on the new last row. For example,
          // removing row 2 of 3 leaves size 2, so min(2, 1) = 1 is selected.
          myList.setSelectedIndex(Math.min(index, size - 1));
        }
        myList.repaint();
        myList.requestFocus();
      }
    }
  }
}
