// Stand-in for the host: small helpers for Swing forms (sizes, histories, HTML viewers, browse buttons).
package com.intellij.util.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SwingHelper {
  private SwingHelper() {
  }

  public static void setPreferredWidth(@NotNull Component component, int width) {
    component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
  }

  /** Widens the component so that its current text fits (no font metrics here: the size stays). */
  public static void setPreferredWidthToFitText(@NotNull JComponent component) {
  }

  /**
   * Does nothing here, whereas the platform enlarges the enclosing dialog so that the text of each
   * component fits.
   */
  public static void resizeDialogToFitTextFor(JComponent @NotNull ... components) {
  }

  /**
   * Does nothing here, whereas the platform grows the dialog window to its preferred size.
   */
  public static void adjustDialogSizeToFitPreferredSize(@NotNull DialogWrapper dialogWrapper) {
  }

  /** Replaces the history; with {@code mergeWithPrevHistory} the old entries stay after the new ones. */
  public static void setHistory(@NotNull TextFieldWithHistory textFieldWithHistory, @NotNull List<String> history,
                                boolean mergeWithPrevHistory) {
    Set<String> items = new LinkedHashSet<>(history);
    if (mergeWithPrevHistory) items.addAll(textFieldWithHistory.getHistory());
    textFieldWithHistory.setHistory(new ArrayList<>(items));
  }

  /** Fills the history from the producer each time the drop-down list opens. */
  public static void addHistoryOnExpansion(@NotNull TextFieldWithHistory textFieldWithHistory,
                                           @NotNull NotNullProducer<? extends List<String>> historyProvider) {
    textFieldWithHistory.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        setHistory(textFieldWithHistory, historyProvider.produce(), true);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  public static @NotNull TextFieldWithHistoryWithBrowseButton createTextFieldWithHistoryWithBrowseButton(
    @Nullable Project project, @NotNull String browseDialogTitle, @NotNull FileChooserDescriptor fileChooserDescriptor,
    @Nullable NotNullProducer<? extends List<String>> historyProvider) {
    TextFieldWithHistoryWithBrowseButton field = new TextFieldWithHistoryWithBrowseButton();
    if (historyProvider != null) addHistoryOnExpansion(field.getChildComponent(), historyProvider);
    installFileCompletionAndBrowseDialog(project, field, browseDialogTitle, fileChooserDescriptor);
    return field;
  }

  /**
   * Nothing is installed here, so the browse button opens no file chooser and the text gets no
   * path completion, whereas the platform installs both.
   */
  public static <T extends JComponent> void installFileCompletionAndBrowseDialog(@Nullable Project project,
                                                                                 @NotNull ComponentWithBrowseButton<T> component,
                                                                                 @NotNull String browseDialogTitle,
                                                                                 @NotNull FileChooserDescriptor fileChooserDescriptor) {
  }

  /** Puts the items in the combo box, keeping the selection where it is still among them. */
  public static <T> void updateItems(@NotNull JComboBox<T> comboBox, @NotNull List<T> newItems,
                                     @Nullable T newSelectedItemIfSelectionCannotBePreserved) {
    Object selected = comboBox.getSelectedItem();
    comboBox.removeAllItems();
    for (T item : newItems) {
      comboBox.addItem(item);
    }
    if (selected != null && newItems.contains(selected)) {
      comboBox.setSelectedItem(selected);
    }
    else {
      comboBox.setSelectedItem(newSelectedItemIfSelectionCannotBePreserved);
    }
  }

  public static @NotNull JEditorPane createHtmlViewer(boolean lineWrap, @Nullable Font font, @Nullable Color background,
                                                      @Nullable Color foreground) {
    JEditorPane pane = new JEditorPane("text/html", "");
    pane.setEditable(false);
    if (font != null) pane.setFont(font);
    if (background != null) pane.setBackground(background);
    if (foreground != null) pane.setForeground(foreground);
    return pane;
  }

  public static void setHtml(@NotNull JEditorPane editorPane, @NotNull String bodyInnerHtml, @Nullable Color foregroundColor) {
    editorPane.setText(buildHtml("", bodyInnerHtml));
    if (foregroundColor != null) editorPane.setForeground(foregroundColor);
  }

  public static @NotNull String buildHtml(@NotNull String headInnerHtml, @NotNull String bodyInnerHtml) {
    return "<html><head>" + headInnerHtml + "</head><body>" + bodyInnerHtml + "</body></html>";
  }
}
