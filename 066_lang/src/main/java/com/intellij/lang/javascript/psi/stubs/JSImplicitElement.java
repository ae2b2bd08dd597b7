/*
 * Describes an implicit element as recorded in indexing data. It has a name, qualified name, kind,
 * type string and namespace, and it can write itself to a DataOutput. The Type enum classifies the
 * element and Property lists flags. A shared registry holds the user strings that frameworks use,
 * and isClassOrInterface maps Type to a class or interface kind.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.navigation.ItemPresentation;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSImplicitElement extends JSPsiElementBase, JSElement, JSElementBase, ItemPresentation, JSImplicitElementStructure {
  @NotNull
  String getName();

  @NotNull
  String getQualifiedName();

  @NotNull Type getType();

  @Nullable String getTypeString();

  boolean hasMinorImportance();

  /**
   * Writes the element to the given output, and any IOException from the stream passes to the
   * caller.
   */
  void serialize(DataOutput dataOutputStream) throws IOException;

  boolean isConst();

  public enum Type {
    Variable,
    Function,
    Property,
    Namespace,
    Class,
    Interface,
    Tag;

    /**
     * Only Namespace, Class and Interface return true; Variable, Function, Property and Tag return
     * false.
     */
    public boolean providesNamespace() {
      return this == Namespace || this == Class || this == Interface;
    }
  }

  public enum Property {
    GetFunction,
    SetFunction,
    Constant,
    MinorImportance
  }

  @Nullable
  JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();

  /** The user strings the frameworks mark their elements with; a handler registers its own before it marks any. */
  UserStringsRegistry ourUserStringsRegistry = new UserStringsRegistry();

  final class UserStringsRegistry {
    /**
     * A concurrent key set, so registration and lookup from several threads need no extra locking.
     */
    private final java.util.Set<String> myUserStrings = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Adding a string that is already present changes nothing, since the store is a set.
     */
    public void registerUserString(@NotNull String userString) {
      myUserStrings.add(userString);
    }

    public boolean isRegistered(@NotNull String userString) {
      return myUserStrings.contains(userString);
    }
  }

  /** A free-form mark a framework gives the element, or null. */
  @Nullable
  default String getUserString() {
    // Defaults to null, which means the element has no framework mark.
    return null;
  }

  /** Whether the element stands for a class, an interface or neither, after its type. */
  @NotNull
  default JSElementBase.ClassOrInterface isClassOrInterface() {
    // Variable, Function, Property, Namespace and Tag all map to NONE. For example, Type.Interface
    // gives INTERFACE.
    Type type = getType();
    return type == Type.Class ? JSElementBase.ClassOrInterface.CLASS
           : type == Type.Interface ? JSElementBase.ClassOrInterface.INTERFACE
           : JSElementBase.ClassOrInterface.NONE;
  }
}
