package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;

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

  /** The framework handlers index a call of a named function or method before its arguments are walked (they take the callee as a reference). */
  @Override
  public void visitJSCallExpression(@NotNull JSCallExpression node) {
    if (node.getMethodExpression() instanceof JSReferenceExpression) {
      for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(node)) {
        handler.processCallExpression(node, this);
      }
    }
    super.visitJSCallExpression(node);
  }

  /** The framework handlers index the variable before its initializer is walked. */
  @Override
  public void visitJSVariable(@NotNull JSVariable node) {
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(node)) {
      handler.processVariable(node, this);
    }
    super.visitJSVariable(node);
  }

  /** Walks the expression in the namespace, its members counted as instance members or not, then goes back to where the walk was. */
  public void visitWithNamespace(JSNamespace namespace, JSExpression expression, boolean instanceMembers) {
    JSNamespace namespaceBefore = myNamespace;
    boolean instanceBefore = myCurrentItemInstance;
    myNamespace = namespace;
    myCurrentItemInstance = instanceMembers;
    try {
      expression.accept(this);
    }
    finally {
      myNamespace = namespaceBefore;
      myCurrentItemInstance = instanceBefore;
    }
  }

  /** jQuery.extend(target, source) and the like: the target's namespace takes on the members of the source's. */
  public void processExtendCall(JSReferenceExpression target, JSReferenceExpression source) {
    mySymbolVisitor.addExportedNamespace(findNsForExpr(target), findNsForExpr(source));
  }

  /** A handler interested in the property's name indexes its value; the value is not walked when one asks so. */
  @Override
  public void visitJSProperty(@NotNull JSProperty node) {
    String name = node.getName();
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(node)) {
      if (name != null && ArrayUtil.contains(name, handler.interestedProperties()) && !handler.processProperty(name, node.getValue(), this)) {
        return;
      }
    }
    super.visitJSProperty(node);
  }

  /** The namespace an expression names: a string literal's value or a reference's text, as a dotted name under the current namespace. */
  public JSNamespace findNsForExpr(JSExpression expression) {
    String text = expression.getText();
    return getNestedNsWithName(expression instanceof JSLiteralExpression ? StringUtil.unquoteString(text) : text, myNamespace);
  }

  /** Declares the dotted name under the current namespace, made at the element, e.g. a name an alias call adds. */
  public void doAddNSFromQName(PsiElement element, String qName) {
    doAddNSFromQName(element, qName, true);
  }

  /** As above; finalReference tells whether the name is declared itself, not only as the qualifier of a longer one. */
  public void doAddNSFromQName(PsiElement element, String qName, boolean finalReference) {
    JSNamespace namespace = getNestedNsWithName(qName, myNamespace);
    if (namespace.getParent() != null) mySymbolVisitor.processImplicitNamespace(namespace.getParent(), namespace.getName(), element, finalReference);
  }

  /** Declares a variable of the namespace, given by the element. */
  public void processImplicitVariable(JSNamespace namespace, String name, PsiElement element) {
    mySymbolVisitor.processImplicitProperty(namespace, name, element);
  }

  /** Records that the class of the qualified name extends the one of the base name. */
  public void setBaseType(String qName, String baseQName) {
    mySymbolVisitor.addBaseType(qName, baseQName);
  }

  /** The namespace the walk is in now. */
  public JSNamespace getNamespace() {
    return myNamespace;
  }

  /** Declares a function of the current namespace, made at the element. */
  public void processImplicitFunction(String name, PsiElement element) {
    if (element instanceof JSNamedElement) {
      mySymbolVisitor.processFunction(myNamespace, name, (JSNamedElement)element);
    }
    else {
      mySymbolVisitor.processImplicitProperty(myNamespace, name, element);
    }
  }

  /** Declares a getter of the current namespace, made at the element. */
  public void processImplicitGetter(String name, PsiElement element) {
    processImplicitFunction(name, element);
  }

  /** Declares a typedef of the name, for the type at the offset. */
  public void addTypedefName(String name, @NotNull String type, int offset) {
    mySymbolVisitor.addTypedef(name, offset + type);
  }

  /** Receives each property of a literal whose name is an identifier, with that name title-cased. */
  public interface PropertyProcessor {
    void process(String titleCasedPropName, JSProperty property);
  }

  public static void forEachIdentifierProperty(JSObjectLiteralExpression literal, PropertyProcessor processor) {
    for (JSProperty property : literal.getProperties()) {
      String name = property.getName();
      if (name != null && StringUtil.isJavaIdentifier(name)) processor.process(StringUtil.toTitleCase(name), property);
    }
  }

  /** Declares a getter and a setter in the current namespace for each named property of the literal, getA and setA for a. */
  public void addAccessorsFromObjectLiteral(JSObjectLiteralExpression literal) {
    for (JSProperty property : literal.getProperties()) {
      String name = property.getName();
      if (StringUtil.isEmpty(name)) continue;
      mySymbolVisitor.processFunction(myNamespace, "get" + StringUtil.capitalize(name), property);
      mySymbolVisitor.processFunction(myNamespace, "set" + StringUtil.capitalize(name), property);
    }
  }

  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
