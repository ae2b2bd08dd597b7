// Stand-in for the host: makes popups (an application service).
package com.intellij.openapi.ui.popup;

public class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return com.intellij.openapi.application.ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  public ComponentPopupBuilder createComponentPopupBuilder(@org.jetbrains.annotations.NotNull javax.swing.JComponent content,
                                                           @org.jetbrains.annotations.Nullable javax.swing.JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder() {
    };
  }

  public <T> PopupChooserBuilder<T> createListPopupBuilder(javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  /** A builder of a popup choosing one of the items. */
  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(@org.jetbrains.annotations.NotNull java.util.List<? extends T> items) {
    return new IPopupChooserBuilder<T>() {
      @Override
      public IPopupChooserBuilder<T> setTitle(String title) {
        return this;
      }

      @Override
      public IPopupChooserBuilder<T> setRenderer(javax.swing.ListCellRenderer<? super T> renderer) {
        return this;
      }

      @Override
      public IPopupChooserBuilder<T> setItemChosenCallback(com.intellij.util.Consumer<? super T> callback) {
        // The callback is dropped, so no item is ever chosen here, whereas the host calls it with
        // the item the user picks.
        return this;
      }

      @Override
      public JBPopup createPopup() {
        return new JBPopup() {
        };
      }
    };
  }

  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, com.intellij.openapi.ui.MessageType messageType,
                                                    javax.swing.event.HyperlinkListener listener) {
    // The message type's icon and background are dropped here, whereas the host takes both from
    // the type.
    return createHtmlTextBalloonBuilder(htmlContent, null, null, listener);
  }

  /** No screen here: a point at the origin of no component. */
  public com.intellij.ui.awt.RelativePoint guessBestPopupLocation(com.intellij.openapi.actionSystem.DataContext dataContext) {
    return new com.intellij.ui.awt.RelativePoint(new java.awt.Point());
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
    // The group, data context and options are ignored, so this popup lists no actions.
    return new ListPopup() {
    };
  }

  /** A popup listing the step's values (a {@link com.intellij.ui.popup.list.ListPopupImpl}). */
  public ListPopup createListPopup(ListPopupStep<?> step) {
    return new com.intellij.ui.popup.list.ListPopupImpl(step);
  }
}
