// Stand-in for the host: makes popups.
package com.intellij.openapi.ui.popup;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public <T> PopupChooserBuilder<T> createListPopupBuilder(javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, javax.swing.Icon icon, java.awt.Color fillColor,
                                                    javax.swing.event.HyperlinkListener listener) {
    return new BalloonBuilder() {
      @Override
      public BalloonBuilder setFadeoutTime(long fadeoutTime) {
        return this;
      }

      @Override
      public Balloon createBalloon() {
        return new Balloon() {
          @Override
          public boolean isDisposed() {
            return false;
          }

          @Override
          public void addListener(@org.jetbrains.annotations.NotNull JBPopupListener listener) {
          }
        };
      }
    };
  }

  public ListPopup createActionGroupPopup(String title, com.intellij.openapi.actionSystem.ActionGroup actionGroup,
                                          com.intellij.openapi.actionSystem.DataContext dataContext, boolean showNumbers,
                                          boolean showDisabledActions, boolean honorActionMnemonics, Runnable disposeCallback,
                                          int maxRowCount, com.intellij.openapi.util.Condition<?> preselectActionCondition) {
    return new ListPopup() {
    };
  }

  public ListPopup createListPopup(ListPopupStep<?> step) {
    return new ListPopup() {
    };
  }
}
