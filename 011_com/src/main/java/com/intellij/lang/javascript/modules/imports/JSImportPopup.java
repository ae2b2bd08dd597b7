/*
 * Builds the chooser popup for import candidates, drawing each row with a renderer made by a
 * caller-supplied factory and passing the picked candidate to the processor. The static entry
 * point wraps the factory in one list renderer, then hands the candidate list, title and callback
 * to the platform's popup chooser builder; the caller still has to show the returned popup.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.util.Processor;

import java.awt.Component;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

/** The popup in which the user picks one of several import candidates; the chosen one goes to the processor. */
public final class JSImportPopup {
  private JSImportPopup() {
  }

  /** Makes the renderer of one row. */
  public interface RendererFactory {
    @NotNull
    ListCellRenderer<Object> create(@NotNull JSImportCandidateWithExecutor candidate);
  }

  public static @NotNull JBPopup createPopup(@NotNull Project project,
                                             @NotNull RendererFactory rendererFactory,
                                             @NotNull List<JSImportCandidateWithExecutor> candidates,
                                             String title,
                                             @NotNull Processor<? super JSImportCandidateWithExecutor> processor) {
    // Each row is drawn by the renderer the factory makes for its candidate.
    ListCellRenderer<JSImportCandidateWithExecutor> renderer = new ListCellRenderer<>() {
      @Override
      public Component getListCellRendererComponent(JList<? extends JSImportCandidateWithExecutor> list,
                                                    JSImportCandidateWithExecutor value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        // The factory runs anew each time a row is painted, not once per candidate; its renderer
        // gets the list, value and flags unchanged.
        return rendererFactory.create(value).getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    };
    // The processor's boolean result is ignored; choosing an item only triggers the callback.
    return JBPopupFactory.getInstance().createPopupChooserBuilder(candidates)
      .setTitle(title)
      .setRenderer(renderer)
      .setItemChosenCallback(processor::process)
      .createPopup();
  }
}
