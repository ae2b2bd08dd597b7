package com.intellij.lang.javascript.structureView;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a structure view node shows its element: the element's name, a function's with its signature.
 * It reads the node's element only when asked, since it is made while the node is being constructed.
 */
public class JSStructureItemPresentation implements ItemPresentation {
  protected final JSStructureViewElementBase myElement;

  public JSStructureItemPresentation(@NotNull JSStructureViewElementBase element) {
    myElement = element;
  }

  @Override
  @Nullable
  public String getPresentableText() {
    PsiElement element = myElement.getValue();
    if (element instanceof PsiFile) return ((PsiFile)element).getName();
    String name = element instanceof JSNamedElementBase ? JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)element, true) : null;
    if (name == null) name = JSFormatUtil.getAnonymousElementPresentation();
    return element instanceof JSFunctionItem ? name + JSFormatUtil.buildFunctionSignaturePresentation((JSFunctionItem)element) : name;
  }

  @Override
  @Nullable
  public Icon getIcon(boolean unused) {
    PsiElement element = myElement.getValue();
    return element != null && element.isValid() ? element.getIcon(0) : null;
  }
}
