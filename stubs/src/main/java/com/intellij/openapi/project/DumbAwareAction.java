// Stand-in for the host: an action that works while indexes are built.
package com.intellij.openapi.project;

public abstract class DumbAwareAction extends com.intellij.openapi.actionSystem.AnAction implements DumbAware {
  protected DumbAwareAction() {
  }

  protected DumbAwareAction(String text) {
    super(text);
  }

  protected DumbAwareAction(String text, String description, javax.swing.Icon icon) {
    super(text, description, icon);
  }

  /** An action with this text that runs the consumer. */
  public static @org.jetbrains.annotations.NotNull DumbAwareAction create(String text,
                                                                          @org.jetbrains.annotations.NotNull java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text) {
      @Override
      public void actionPerformed(@org.jetbrains.annotations.NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
        actionPerformed.accept(e);
      }
    };
  }
}
