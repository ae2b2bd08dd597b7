/*
 * Holds one `IElementType` per RBS token or node kind, all tagged with the RBS language. Interface
 * fields are implicitly static and final, so each type is created once. Code elsewhere can
 * therefore compare element types with `==`, as `RbsPsiUtil` and `RbsTokenSets` do.
 */
package com.intellij.lang.ruby.rbs.psi.tree;

import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.psi.tree.IElementType;

/**
 * Element types of the RBS syntax tree that the program refers to: tokens ({@code RBS_K*} keywords and
 * punctuation, {@code RBS_T*} identifiers) and composite nodes.
 */
public interface RbsElementTypesGenerated {
  /**
   * `RBS_PRIVATE_MEMBER` and `RBS_PUBLIC_MEMBER` mark standalone `private` and `public` lines.
   * `getDeclarationVisibility` walks back over siblings and lets the nearest of these decide the
   * visibility of a member that has no modifier of its own.
   */
  IElementType RBS_PRIVATE_MEMBER = new IElementType("RBS_PRIVATE_MEMBER", RbsLanguage.getInstance());
  IElementType RBS_PUBLIC_MEMBER = new IElementType("RBS_PUBLIC_MEMBER", RbsLanguage.getInstance());
  IElementType RBS_VAR_NAME = new IElementType("RBS_VAR_NAME", RbsLanguage.getInstance());
  IElementType RBS_KBAR = new IElementType("RBS_KBAR", RbsLanguage.getInstance());
  IElementType RBS_KCOMMA = new IElementType("RBS_KCOMMA", RbsLanguage.getInstance());
  /**
   * `RBS_KIN` and `RBS_KOUT` together form the type parameter variance token set.
   */
  IElementType RBS_KIN = new IElementType("RBS_KIN", RbsLanguage.getInstance());
  IElementType RBS_KOUT = new IElementType("RBS_KOUT", RbsLanguage.getInstance());
  IElementType RBS_KSELF = new IElementType("RBS_KSELF", RbsLanguage.getInstance());
  IElementType RBS_KSELFQ = new IElementType("RBS_KSELFQ", RbsLanguage.getInstance());
  IElementType RBS_KUNCHECKED = new IElementType("RBS_KUNCHECKED", RbsLanguage.getInstance());
  /**
   * `RBS_TCLASSVAR` and `RBS_TIVAR` (two lines down) form the token set of variable member names.
   */
  IElementType RBS_TCLASSVAR = new IElementType("RBS_TCLASSVAR", RbsLanguage.getInstance());
  IElementType RBS_TINTERFACEIDENT = new IElementType("RBS_TINTERFACEIDENT", RbsLanguage.getInstance());
  IElementType RBS_TIVAR = new IElementType("RBS_TIVAR", RbsLanguage.getInstance());
  IElementType RBS_TLIDENT = new IElementType("RBS_TLIDENT", RbsLanguage.getInstance());
  IElementType RBS_TMETHOD_NAME = new IElementType("RBS_TMETHOD_NAME", RbsLanguage.getInstance());
  IElementType RBS_TUIDENT = new IElementType("RBS_TUIDENT", RbsLanguage.getInstance());
  IElementType RBS_TUKEYWORD = new IElementType("RBS_TUKEYWORD", RbsLanguage.getInstance());
}
