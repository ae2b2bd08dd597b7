/*
 * Registers the TypeScript status-bar widget under the same ID the widget reports and labels it
 * with the localized TypeScript name. It creates one widget per project. Disposal goes through
 * Disposer, which releases the subscriptions the widget bound to itself with connect(this).
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.widget.StatusBarEditorBasedWidgetFactory;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStatusBarWidgetFactory extends StatusBarEditorBasedWidgetFactory {

  @Override
  @NotNull
  public String getId() {
    return TypeScriptStatusBarWidget.ID;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return JavaScriptBundle.message("typescript.language.simple.name");
  }

  @Override
  @NotNull
  public StatusBarWidget createWidget(@NotNull final Project project) {
    return new TypeScriptStatusBarWidget(project);
  }

  @Override
  public void disposeWidget(@NotNull final StatusBarWidget widget) {
    Disposer.dispose(widget);
  }

}
