/*
 * Each renderer is bound to one candidate and draws only it, whatever value the list passes: the
 * parent's element-text and container-text hooks are answered from the candidate, and the joined
 * string is handed to a plain Swing label renderer.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.psi.PsiElement;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows an import candidate in the choice list: the imported name, with the module it comes from in parentheses. */
public class JSFullImportRenderer extends ES6QualifiedNamedElementRenderer<PsiElement> implements ListCellRenderer<Object> {
  private final @NotNull JSImportCandidateWithExecutor myCandidate;
  /**
   * One label renderer per instance is reused for every call.
   */
  private final DefaultListCellRenderer myLabel = new DefaultListCellRenderer();

  public JSFullImportRenderer(@NotNull JSImportCandidateWithExecutor candidate) {
    myCandidate = candidate;
  }

  @Override
  public String getElementText(PsiElement element) {
    return myCandidate.getName();
  }

  @Override
  protected @Nullable String getContainerText(PsiElement element, String name) {
    JSImportDescriptor descriptor = myCandidate.getDescriptor();
    // Without a descriptor there is no module to show, so the row carries the name alone.
    return descriptor == null ? null : "(" + descriptor.getModuleName() + ")";
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    String text = getElementText(myCandidate.getElement());
    String container = getContainerText(myCandidate.getElement(), text);
    // For example, name map from module lodash gives "map (lodash)".
    return myLabel.getListCellRendererComponent(list, container == null ? text : text + " " + container, index, isSelected, cellHasFocus);
  }
}
