package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The base of class-like declarations: members, functions by name and their processing in resolve. */
public abstract class JSClassBase<T extends StubElement> extends JSStubElementImpl<T> implements JSClass {
  protected JSClassBase(@NotNull ASTNode node) {
    super(node);
  }

  protected JSClassBase(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  /** The node of the class's name, or null for an anonymous class. */
  @Nullable
  public abstract ASTNode findNameIdentifier();

  /** The node of the name of the class-like declaration of that node, or null. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    if (psi instanceof JSClassBase) return ((JSClassBase<?>)psi).findNameIdentifier();
    PsiElement name = psi instanceof com.intellij.psi.PsiNameIdentifierOwner ? ((com.intellij.psi.PsiNameIdentifierOwner)psi).getNameIdentifier() : null;
    return name != null ? name.getNode() : null;
  }

  /** The functions and variables declared in the body; a var statement gives its variables. */
  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    List<JSElement> members = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (child instanceof JSVarStatement) {
        members.addAll(Arrays.asList(((JSVarStatement)child).getVariables()));
      }
      else if (child instanceof JSFunction || child instanceof JSVariable) {
        members.add((JSElement)child);
      }
    }
    return members;
  }

  /**
   * The member functions by name: a value is the function itself, or an array of the functions
   * when several share the name (overloads, a getter with its setter).
   */
  @NotNull
  protected Map<String, Object> getFunctionsMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (JSElement member : getMembers()) {
      if (!(member instanceof JSFunction)) continue;
      JSFunction function = (JSFunction)member;
      String name = function.getName();
      Object old = map.get(name);
      if (old == null) {
        map.put(name, function);
      }
      else if (old instanceof JSFunction) {
        map.put(name, new JSFunction[]{(JSFunction)old, function});
      }
      else {
        JSFunction[] functions = (JSFunction[])old;
        JSFunction[] grown = Arrays.copyOf(functions, functions.length + 1);
        grown[functions.length] = function;
        map.put(name, grown);
      }
    }
    return map;
  }

  @Nullable
  @Override
  public JSFunction findFunctionByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind) {
    Object o = getFunctionsMap().get(name);
    JSFunction[] functions = o instanceof JSFunction ? new JSFunction[]{(JSFunction)o} : o instanceof JSFunction[] ? (JSFunction[])o : new JSFunction[0];
    for (JSFunction function : functions) {
      if (kind == null || function.getKind() == kind) return function;
    }
    return null;
  }

  /** Offers every member to the processor; false once the processor stops. */
  protected boolean processMembers(PsiScopeProcessor processor, ResolveState substitutor, PsiElement lastParent, PsiElement place) {
    for (JSElement member : getMembers()) {
      if (!processor.execute(member, substitutor)) return false;
    }
    return true;
  }

  /** Whether types written in doc comments count for this class's members. */
  protected boolean useTypesFromJSDoc() {
    return true;
  }
}
