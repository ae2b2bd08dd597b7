package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.Couple;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a generated function's signature says: name, place, modifiers, parameters with their types and return type. */
public class JSFunctionSignatureInfo {
  /** Where the function goes: a top-level function, a class member or an object literal property. */
  public enum Scope {
    GLOBAL, CLASS, JS_OBJECT
  }

  private final String myName;
  private Scope myScope = Scope.GLOBAL;
  private JSAttributeList.AccessType myAccessType;
  private final List<Couple<String>> myParameters = new ArrayList<>();
  private String myReturnType;
  private String myTypeParameterList;
  private String myFunctionAnchor;
  private boolean myStatic;
  private boolean myAbstract;
  private boolean myAsync;
  private boolean myGetter;
  private boolean mySetter;
  private boolean myGenerator;
  private boolean myFunctionExpression;

  public JSFunctionSignatureInfo(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  @Nullable
  public JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(@Nullable JSAttributeList.AccessType accessType) {
    myAccessType = accessType;
  }

  /** A parameter: its name and its type text (null for none). */
  public void addParameter(@NotNull Couple<String> parameter) {
    myParameters.add(parameter);
  }

  public void addParameterAndType(@NotNull String name, @Nullable String type) {
    addParameter(Couple.of(name, type));
  }

  @NotNull
  public List<Couple<String>> getParameters() {
    return myParameters;
  }

  @Nullable
  public String getReturnType() {
    return myReturnType;
  }

  public void setReturnType(@Nullable String returnType) {
    myReturnType = returnType;
  }

  /** The type parameters as written between the angle brackets, or null. */
  @Nullable
  public String getTypeParameterList() {
    return myTypeParameterList;
  }

  public void setTypeParameterList(@Nullable String typeParameterList) {
    myTypeParameterList = typeParameterList;
  }

  /** The text of the class or object a function outside a class is assigned to, or null. */
  @Nullable
  public String getFunctionAnchor() {
    return myFunctionAnchor;
  }

  public void setFunctionAnchor(@Nullable String functionAnchor) {
    myFunctionAnchor = functionAnchor;
  }

  public boolean isStatic() {
    return myStatic;
  }

  public void setStatic(boolean isStatic) {
    myStatic = isStatic;
  }

  public boolean isAbstract() {
    return myAbstract;
  }

  public void setAbstract(boolean isAbstract) {
    myAbstract = isAbstract;
  }

  public boolean isAsync() {
    return myAsync;
  }

  public void setAsync(boolean async) {
    myAsync = async;
  }

  public boolean isGetter() {
    return myGetter;
  }

  public void setIsGetter(boolean getter) {
    myGetter = getter;
  }

  public boolean isSetter() {
    return mySetter;
  }

  public void setIsSetter(boolean setter) {
    mySetter = setter;
  }

  public boolean isGenerator() {
    return myGenerator;
  }

  public void setIsGenerator(boolean generator) {
    myGenerator = generator;
  }

  public boolean isFunctionExpression() {
    return myFunctionExpression;
  }

  public void setFunctionExpression(boolean functionExpression) {
    myFunctionExpression = functionExpression;
  }
}
