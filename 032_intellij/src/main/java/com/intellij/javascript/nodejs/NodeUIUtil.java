/*
 * Builds the Node interpreter picker field, its list renderer and short notification balloons. The
 * picker's browse action opens the interpreter configuration and returns the chosen path. Its
 * history lists local or remote interpreters. Popup rows show each path with its version, and the
 * popup widens to fit them. Balloons appear either at a given screen point or near the project
 * frame's top-right corner.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.PairConvertor;
import com.intellij.util.containers.Convertor;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeUIUtil {
  public static final String NODE_INTERPRETER_LABEL = "Node interpreter:";
  public static final String NODE_INTERPRETER_LABEL_WITH_MNEMONIC = "&Node interpreter:";
  public static final String NODE_INTERPRETER_LABEL_WITH_MNEMONIC_ESC = "\u001BNode interpreter:";

  private NodeUIUtil() {}

  @NotNull
  public static ReadonlyFieldWithHistoryWithBrowseButton createNodeInterpreterTextField(@Nullable Project project) {
    // Delegates with showRemote false, so the history offers only local interpreter paths.
    return createNodeInterpreterTextField(project, false);
  }

  @NotNull
  public static ReadonlyFieldWithHistoryWithBrowseButton createNodeInterpreterTextField(@Nullable final Project project,
                                                                                        final boolean showRemote) {
    // The browse action returns the path the user selected, or null if the configuration dialog
    // yields nothing. The history provider includes remote interpreters only when showRemote is
    // set.
    final ReadonlyFieldWithHistoryWithBrowseButton field = new ReadonlyFieldWithHistoryWithBrowseButton.Builder()
      .withActionListener(new PairConvertor<ActionEvent, String, String>() {
        @Override
        public String convert(ActionEvent flag, String value) {
          Pair<String, SemVer> result = NodeInterpretersView.configureAndSelect(project, showRemote, value);
          return result != null ? result.getFirst() : null;
        }
      }).withHistoryProvider(new Getter<List<String>>() {
        @Override
        public List<String> get() {
          return showRemote
                 ? NodeDetectionUtil.listAllPossibleNodeInterpretersWithRemote()
                 : NodeDetectionUtil.listAllPossibleNodeInterpretersPaths();
        }
      }).withRenderer(new Convertor<TextFieldWithHistory, ListCellRenderer>() {
        @Override
        public ListCellRenderer convert(TextFieldWithHistory textFieldWithHistory) {
          // The popup renderer needs the field itself to measure its history entries and to widen
          // its preferred size.
          NodeVersionsListCellRenderer popupListCellRenderer = new NodeVersionsListCellRenderer(textFieldWithHistory);
          return new DelegatingCellRenderer(textFieldWithHistory.getRenderer(), popupListCellRenderer);
        }
      }).build();
    // Wraps the built field so that set() first normalises local paths to the platform's separator
    // style. Every other call goes straight to the wrapped field.
    ReadonlyFieldWithHistoryWithBrowseButton result = new ReadonlyFieldWithHistoryWithBrowseButton() {
      @Override
      public JComponent getComponent() {
        return field.getComponent();
      }

      @Override
      public void set(@NotNull String text) {
        // Remote interpreter strings are passed through unchanged, because converting separators
        // would alter them.
        if (!NodeLocalVersionsManager.isRemote(text)) {
          text = FileUtil.toSystemDependentName(text);
        }
        field.set(text);
      }

      @NotNull
      @Override
      public String get() {
        return field.get();
      }

      @Override
      public void addListener(Runnable runnable) {
        field.addListener(runnable);
      }

      @Override
      public void setPreferredWidthToFitText() {
        field.setPreferredWidthToFitText();
      }
    };
    return result;
  }

  /**
   * Centres the text between two horizontal glues in the inactive text colour, on the table
   * background, for an empty-list message.
   */
  public static JPanel wrapInCenteredPanel(String text) {
    JBLabel label = new JBLabel(text);
    label.setForeground(UIUtil.getInactiveTextColor());
    JPanel listPane = new JPanel();
    listPane.setLayout(new BoxLayout(listPane, BoxLayout.X_AXIS));
    listPane.add(Box.createHorizontalGlue());
    listPane.add(label);
    listPane.setBackground(UIUtil.getTableBackground());
    listPane.add(Box.createHorizontalGlue());
    return listPane;
  }

  public static void balloonInfo(@NotNull Project project, @NotNull String message,
                                 @Nullable Point onScreen, @Nullable MessageType messageType) {
    // Without a screen point, the balloon is anchored 20 px in from the right edge and 20 px down
    // from the top of the project's frame. It points to the right.
    Balloon balloon = createMessageBalloon(message, messageType);
    if (onScreen != null) {
      balloon.show(new RelativePoint(onScreen), Balloon.Position.below);
    }
    else {
      IdeFrameImpl statusBar = WindowManagerEx.getInstanceEx().getFrame(project);
      balloon.show(new RelativePoint(statusBar, new Point(statusBar.getWidth() - 20, 20)), Balloon.Position.atRight);
    }
  }

  @NotNull
  private static Balloon createMessageBalloon(@NotNull String message, MessageType messageType) {
    // A null type falls back to INFO, which supplies the icon and background colour.
    messageType = messageType == null ? MessageType.INFO : messageType;
    BalloonBuilder balloonBuilder =
      JBPopupFactory.getInstance()
        .createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(),
                                      messageType.getPopupBackground(), null);
    // Fades out after 3 seconds (3000 ms).
    balloonBuilder.setFadeoutTime(TimeUnit.SECONDS.toMillis(3));
    Balloon balloon = balloonBuilder.createBalloon();
    return balloon;
  }

  private static class DelegatingCellRenderer implements ListCellRenderer {
    private final ListCellRenderer myOriginalCellRenderer;
    private final ListCellRenderer myPopupCellRenderer;

    public DelegatingCellRenderer(@NotNull ListCellRenderer originalCellRenderer, @NotNull ListCellRenderer popupCellRenderer) {
      myOriginalCellRenderer = originalCellRenderer;
      myPopupCellRenderer = popupCellRenderer;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // index -1 renders the selected value in the field itself, other indices render popup items
      ListCellRenderer cellRenderer = index == -1 ? myOriginalCellRenderer : myPopupCellRenderer;
      return cellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }

  /**
   * Renders each popup row as the interpreter path followed by its version in grey. All versions
   * line up past the widest history path.
   */
  private static class NodeVersionsListCellRenderer extends ColoredListCellRenderer<String> {
    private final NodeJSRemoteInterpreterManager myRemoteInterpreterManager;
    private final TextFieldWithHistory myHistory;
    /**
     * -1 means no preferred width has been set yet, so the first positive popup width always
     * passes the first check in updatePopupWidth.
     */
    private int myHistoryPreferredSize = -1;
    private Integer myMaxTextWidth;
    private FontMetrics myMetrics;
    private final NodeLocalVersionsManager myVersionsManager = NodeLocalVersionsManager.getInstance();

    private NodeVersionsListCellRenderer(@NotNull final TextFieldWithHistory history) {
      myRemoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();
      myHistory = history;
    }

    @Override
    protected void customizeCellRenderer(JList list, String value, int index, boolean selected, boolean hasFocus) {
      // Remeasures the history on each pass that starts from row 0, and on the first call. That
      // keeps the alignment column current after the history changes.
      if (index == 0 || myMetrics == null) {
        calculateMaxWidth();
      }
      if (value != null) {
        append(value, SimpleTextAttributes.REGULAR_ATTRIBUTES, 0, 2);
        String versionText = versionText(value);
        if (versionText != null) {
          int versionWidth = myMetrics.stringWidth("  " + versionText);
          // The version column ends past the widest path or at the editor's width, whichever is
          // larger. Example: widest path 300 px, "  14.17.0" 60 px, editor 320 px gives max(360,
          // 320) = 360, and the requested popup width is 360 + JBUI.scale(6).
          int versionEnd = Math.max(versionWidth + myMaxTextWidth, myHistory.getTextEditor().getWidth());
          append(versionText, SimpleTextAttributes.GRAY_ATTRIBUTES, versionEnd, 4);
          updatePopupWidth(versionEnd + JBUI.scale(6));
        }
      }
    }

    private void updatePopupWidth(int popupWidth) {
      // Only grows the width. It acts only when the new width beats both the last width set and
      // the field's current width.
      if (myHistoryPreferredSize < popupWidth && myHistory.getSize().width < popupWidth) {
        myHistoryPreferredSize = popupWidth;
        SwingHelper.setPreferredWidth(myHistory, popupWidth);
      }
    }

    @Nullable
    private String versionText(@NotNull String path) {
      // Remote paths use the remote manager's cached version when that manager exists. Otherwise
      // the local manager's version is used, and the result is null when it knows none.
      if (NodeLocalVersionsManager.isRemote(path) && myRemoteInterpreterManager != null) {
        return myRemoteInterpreterManager.getNodeVersionCached(path).getRawVersion();
      }
      SemVer version = myVersionsManager.getVersion(path);
      return version != null ? version.getRawVersion() : null;
    }

    private void calculateMaxWidth() {
      // Sets myMetrics and myMaxTextWidth together. An empty history leaves the maximum width at
      // 0.
      myMetrics = getFontMetrics(getFont());
      int maxWidth = 0;
      for (String set : myHistory.getHistory()) {
        maxWidth = Math.max(maxWidth, myMetrics.stringWidth(set));
      }
      myMaxTextWidth = maxWidth;
    }
  }
}
