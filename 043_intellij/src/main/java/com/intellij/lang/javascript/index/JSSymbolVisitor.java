package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Walks a file for the file index and reports what it declares to the symbol processor. It keeps
 * the namespace the walk is in and the state of the item about to be reported.
 */
public class JSSymbolVisitor extends JSElementVisitor {
  /** The namespace the walk is in now. */
  protected JSNamespace myNamespace;
  /** The file's top-level namespace. */
  protected final JSNamespace myFileNamespace;
  protected final JSSymbolUtil.JavaScriptSymbolProcessorEx mySymbolVisitor;
  protected final PsiFile myFile;

  /** State of the item about to be reported: its access, whether it is static or an instance member, and its type. */
  protected JSAttributeList.AccessType myAccessType;
  protected boolean myCurrentItemStatic;
  protected boolean myCurrentItemInstance;
  protected String myCurrentItemType;
  protected boolean myCurrentItemTypeGuessed;

  public JSSymbolVisitor(JSNamespace namespace, JSSymbolUtil.JavaScriptSymbolProcessorEx symbolVisitor, PsiFile file) {
    myNamespace = namespace;
    myFileNamespace = namespace;
    mySymbolVisitor = symbolVisitor;
    myFile = file;
  }

  /** Records the type of the item about to be reported; guessed when it was inferred rather than declared. */
  protected void setCurrentItemType(String type, boolean guessed) {
    myCurrentItemType = type;
    myCurrentItemTypeGuessed = guessed;
  }

  /** The namespace of the dotted name under the given one: "a.b" under ns is the child b of the child a of ns. */
  protected static JSNamespace getNestedNsWithName(String name, JSNamespace namespace) {
    JSNamespace result = namespace;
    for (String component : name.split("\\.")) {
      if (!component.isEmpty()) result = result.getChildNamespace(component);
    }
    return result;
  }

  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
