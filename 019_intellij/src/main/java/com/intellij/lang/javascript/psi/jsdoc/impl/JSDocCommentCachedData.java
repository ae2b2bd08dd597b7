/*
 * Accumulates what is read from one JSDoc comment: types, names, namespace, context, typedefs,
 * properties, parameters, default values and tag flags. Values are set one call at a time and read
 * back through getters. Collections are created on the first add, so an unused comment keeps only
 * null fields. Typedefs, optionals and generic parameters read back as empty when unset, while
 * properties, base types and parameters read back as null. Tag flags only ever switch on.
 * setClassName feeds the namespace, and getLendsTagValue combines explicit name, namespace and
 * context into one string.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDocCommentCachedData {
  /**
   * Every add is kept in call order, duplicates included, and the name half of a pair may be null.
   */
  private List<Pair<String, String>> myTypedefs; // name, type
  private String myType;
  private String myExplicitName;
  private JSQualifiedName myNamespace;
  private boolean myNamespaceExplicitlyDeclared;
  /**
   * Starts as UNKNOWN and is never null; getLendsTagValue appends # only for INSTANCE.
   */
  @NotNull private JSContext myContext = JSContext.UNKNOWN;
  private boolean mySeemsToBeFunction;
  private JSQualifiedName myClassName;
  /**
   * Keyed by qualified name, so adding the same name twice keeps only the last type.
   * clearProperties drops the map back to null rather than emptying it.
   */
  private Map<JSQualifiedName,String> myProperties;
  private Set<JSQualifiedName> myOptionals;
  private List<String> myGenericParameters;
  private JSAttributeList.AccessType myAccessType;
  private Collection<String> myBaseTypes;
  private String myEnumType;
  private boolean myIsInterface;
  private boolean myIsClassExplicitly;
  private boolean myHasDeprecatedTag;
  private boolean myHasConstructsTag;
  private String myReturnType;
  private boolean myHasNamespaceTag;
  private boolean myHasLendsTag;
  private JSDocComment.BrowserFamily myBrowser = JSDocComment.BrowserFamily.ANY;
  /**
   * A list of pairs, unlike myProperties, so a repeated parameter name yields two entries and call
   * order is kept.
   */
  private List<Pair<JSQualifiedName,String>> myParameters;
  private Map<JSQualifiedName,String> myDefaultValues;
  private String myThisType;
  private String myAlias;
  private boolean myHasAbstractTag;
  private boolean myHasConstTag;

  public void addTypedef(@Nullable String name, @NotNull String type) {
    if (myTypedefs == null) {
      myTypedefs = new SmartList<>();
    }
    myTypedefs.add(Pair.create(name, type));
  }

  @NotNull
  public List<Pair<String, String>> getTypedefs() {
    return myTypedefs != null ? myTypedefs : Collections.emptyList();
  }

  @Nullable
  public String getType() {
    return myType;
  }
  
  public void setType(String type) {
    myType = type;
  }

  @Nullable
  public String getExplicitName() {
    return myExplicitName;
  }
  
  public void setExplicitName(String explicitName) {
    myExplicitName = explicitName;
  }

  @NotNull
  public JSContext getContext() {
    return myContext;
  }

  public void setContext(@NotNull JSContext context) {
    myContext = context;
  }

  public boolean seemsToBeFunction() {
    return mySeemsToBeFunction;
  }

  public void setSeemsToBeFunction() {
    mySeemsToBeFunction = true;
  }

  @Nullable
  public JSQualifiedName getClassName() {
    return myClassName;
  }

  /**
   * className must not be null, as its parent is read at once. The parent becomes the namespace,
   * and even with isExplicit false a non-null parent marks the namespace as explicitly declared.
   * When getParent returns null, the namespace is cleared and the flag stays as it was.
   */
  public void setClassName(JSQualifiedName className) {
    myClassName = className;
    JSQualifiedName ns = className.getParent();
    setNamespace(ns, false);
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    return myNamespace;
  }

  public boolean isNamespaceExplicitlyDeclared() {
    return myNamespaceExplicitlyDeclared;
  }

  public void setNamespace(@Nullable JSQualifiedName namespace, boolean isExplicit) {
    myNamespace = namespace;
    // The flag is sticky: once set by a non-null namespace or an explicit call, later calls with
    // null and false clear the namespace but not the flag.
    if (namespace != null || isExplicit) {
      myNamespaceExplicitlyDeclared = true;
    }
  }

  public void addProperty(@NotNull JSQualifiedName name, @Nullable String type) {
    if (myProperties == null) {
      myProperties = new THashMap<>();
    }
    myProperties.put(name, type);
  }

  @Nullable
  public Map<JSQualifiedName, String> getProperties() {
    return myProperties;
  }

  public void clearProperties() {
    myProperties = null;
  }

  public void setOptional(@NotNull JSQualifiedName name) {
    if (myOptionals == null) {
      myOptionals = new THashSet<>();
    }
    myOptionals.add(name);
  }

  @NotNull
  public Set<JSQualifiedName> getOptionals() {
    return myOptionals != null ? myOptionals : Collections.emptySet();
  }

  public void addGenericParameter(@NotNull String genericParameter) {
    if (myGenericParameters == null) {
      myGenericParameters = new SmartList<>();
    }
    myGenericParameters.add(genericParameter);
  }

  @NotNull
  public List<String> getGenericParameters() {
    return myGenericParameters == null ? Collections.emptyList() : myGenericParameters;
  }

  @Nullable
  public JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(JSAttributeList.AccessType accessType) {
    myAccessType = accessType;
  }

  @Nullable
  public Collection<String> getBaseTypes() {
    return myBaseTypes;
  }

  public void addBaseType(String baseType) {
    if (myBaseTypes == null) {
      myBaseTypes = new SmartList<>();
    }
    myBaseTypes.add(baseType);
  }

  @Nullable
  public String getEnumType() {
    return myEnumType;
  }

  public void setEnumType(String enumType) {
    myEnumType = enumType;
  }

  /**
   * An interface is always also recorded as an explicitly declared class.
   */
  public void setIsInterface() {
    myIsInterface = true;
    setIsClassExplicitly();
  }

  public boolean isInterface() {
    return myIsInterface;
  }
  
  public boolean isClassExplicitly() {
    return myIsClassExplicitly;
  }

  public void setIsClassExplicitly() {
    myIsClassExplicitly = true;
  }

  public boolean hasDeprecatedTag() {
    return myHasDeprecatedTag;
  }

  public void setHasDeprecatedTag() {
    myHasDeprecatedTag = true;
  }

  public boolean hasConstructsTag() {
    return myHasConstructsTag;
  }

  public void setHasConstructsTag() {
    myHasConstructsTag = true;
  }

  @Nullable
  public String getReturnType() {
    return myReturnType;
  }

  public void setReturnType(String returnType) {
    myReturnType = returnType;
  }

  public boolean hasNamespaceTag() {
    return myHasNamespaceTag;
  }

  public void setHasNamespaceTag() {
    myHasNamespaceTag = true;
  }

  public boolean hasLendsTag() {
    return myHasLendsTag;
  }

  public void setHasLendsTag() {
    myHasLendsTag = true;
  }
  
  @Nullable
  public String getLendsTagValue() {
    // Example: explicit name C, namespace a.b and INSTANCE context give a.b.C#. Without the lends
    // tag or an explicit name the result is null, whatever else is set.
    if (!hasLendsTag()) return null;
    String value = getExplicitName();
    if (value == null) return null;
    if (getNamespace() != null) {
      value = getNamespace().getQualifiedName() + "." + value;
    }
    if (getContext() == JSContext.INSTANCE) {
      value += "#";
    }
    
    return value;
  }

  public void setBrowserFamily(@NotNull JSDocComment.BrowserFamily browserFamily) {
    myBrowser = browserFamily;
  }

  @NotNull
  public JSDocComment.BrowserFamily getBrowserFamily() {
    return myBrowser;
  }

  public void addParameter(@NotNull JSQualifiedName name, @Nullable String type) {
    if (myParameters == null) {
      myParameters = new SmartList<>();
    }
    myParameters.add(Pair.create(name, type));
  }

  @Nullable
  public List<Pair<JSQualifiedName, String>> getParameters() {
    return myParameters;
  }

  public void addDefaultValue(@NotNull JSQualifiedName name, String remainingLineContent) {
    // A later default for the same name replaces the earlier one. getDefaultValue returns null
    // both for unknown names and when no default was ever added.
    if (myDefaultValues == null) {
      myDefaultValues = new THashMap<>();
    }
    myDefaultValues.put(name, remainingLineContent);
  }

  @Nullable
  public String getDefaultValue(@NotNull JSQualifiedName name) {
    return myDefaultValues != null ? myDefaultValues.get(name) : null; 
  }

  @Nullable
  public String getThisType() {
    return myThisType;
  }

  public void setThisType(String thisType) {
    myThisType = thisType;
  }

  @Nullable
  public String getAlias() {
    return myAlias;
  }

  public void setAlias(String alias) {
    myAlias = alias;
  }

  public boolean hasAbstractTag() {
    return myHasAbstractTag;
  }

  public void setHasAbstractTag() {
    myHasAbstractTag = true;
  }

  public boolean hasConstTag() {
    return myHasConstTag;
  }

  public void setHasConstTag() {
    myHasConstTag = true;
  }
}
