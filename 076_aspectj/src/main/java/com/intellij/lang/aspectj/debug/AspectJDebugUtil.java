/*
 * Maps between AspectJ source positions and JVM types for the debugger. findClassAt reads the PSI
 * at a position and finds the enclosing class, together with the JVM name of the class whose
 * loaded types must be searched. findClassByLocation works the other way, turning a JDI location's
 * declaring type name into a PSI class. findNestedClass searches a loaded outer type and its
 * nested types for the one whose line table covers the position. checkDomain guards callers by
 * rejecting positions outside AspectJ files.
 */
package com.intellij.lang.aspectj.debug;

import com.intellij.debugger.NoDataException;
import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.DebuggerUtils;
import com.intellij.debugger.engine.JVMNameUtil;
import com.intellij.debugger.engine.jdi.VirtualMachineProxy;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;

import org.jetbrains.annotations.Nullable;

public class AspectJDebugUtil {
  private AspectJDebugUtil() {
  }

  /**
   * Throws NoDataException for any position whose file is not an AspectJ PSI file, so the caller
   * gives up on that position.
   */
  public static void checkDomain(SourcePosition position) throws NoDataException {
    if (!(position.getFile() instanceof PsiAspectJFile)) {
      throw new NoDataException();
    }
  }

  /**
   * Result of findClassAt: the PSI class at the position, whether topClassName names that class
   * itself, and the JVM name of the class to look up in the VM.
   */
  public static class ClassData {
    final PsiClass aClass;
    final boolean isTopLevel;
    final String topClassName;

    private ClassData(PsiClass aClass, boolean topLevel, String topClassName) {
      this.aClass = aClass;
      isTopLevel = topLevel;
      this.topClassName = topClassName;
    }
  }

  @Nullable
  public static ClassData findClassAt(SourcePosition position) {
    // PSI is read under a read-action lock, and the finally block releases it even on the early
    // null returns.
    final AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      final PsiElement element = position.getFile().getViewProvider().findElementAt(position.getOffset());
      if (element == null) {
        return null;
      }
      // Passing false lets the element itself count if it is already a class.
      final PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class, false);
      if (psiClass == null) {
        return null;
      }
      // Any class that is neither local nor anonymous, member classes included, is looked up
      // directly by its own JVM name.
      if (!PsiUtil.isLocalOrAnonymousClass(psiClass)) {
        return new ClassData(psiClass, true, JVMNameUtil.getNonAnonymousClassName(psiClass));
      }
      else {
        // For a local or anonymous class only an enclosing named class can be looked up, and the
        // nested type is picked later by findNestedClass. Inside an inter-type method, the
        // method's containing class is used instead of the top-level parent.
        final PsiMethod method = PsiTreeUtil.getParentOfType(psiClass, PsiMethod.class, true);
        final PsiClass topClass = method instanceof PsiInterTypeMethod ? method.getContainingClass() : JVMNameUtil.getTopLevelParentClass(psiClass);
        if (topClass == null) {
          return null;
        }
        return new ClassData(psiClass, false, JVMNameUtil.getNonAnonymousClassName(topClass));
      }
    }
    finally {
      token.finish();
    }
  }

  @Nullable
  public static PsiClass findClassByLocation(Location location, Project project, GlobalSearchScope searchScope) {
    // Returns null when there is no location or while indices are being built (dumb mode), because
    // the class lookup needs them.
    if (location != null && !DumbService.getInstance(project).isDumb()) {
      final ReferenceType refType = location.declaringType();
      if (refType == null) {
        return null;
      }
      final String originalName = refType.name();
      // Example: for "a.B$1" the lookup first tries "a.B", and only if that fails tries the full
      // "a.B$1".
      final int dollarIndex = originalName.indexOf('$');
      final String topLevelName = dollarIndex >= 0? originalName.substring(0, dollarIndex) : originalName;
      PsiClass psiClass = DebuggerUtils.findClass(topLevelName, project, searchScope);
      if (psiClass == null && dollarIndex >= 0) {
        psiClass = DebuggerUtils.findClass(originalName, project, searchScope);
      }
      return psiClass;
    }
    return null;
  }

  @Nullable
  public static ReferenceType findNestedClass(ReferenceType outer, PsiClass aClass, SourcePosition position, VirtualMachineProxy vmProxy) {
    // A type that is not prepared is skipped, and null is returned for it.
    if (!outer.isPrepared()) {
      return null;
    }
    // The search is depth-first, so nested types are tried before their outer type and the most
    // deeply nested match wins.
    for (ReferenceType nested : vmProxy.nestedTypes(outer)) {
      final ReferenceType found = findNestedClass(nested, aClass, position, vmProxy);
      if (found != null) {
        return found;
      }
    }
    // SourcePosition lines are 0-based and JDI lines are 1-based, hence the +1. An
    // AbsentInformationException from either line query ends in null.
    try {
      // check if we'll be able to load the line number on nested class
      if (outer.locationsOfLine(position.getLine() + 1).size() > 0) {
        return outer;
      }
      // range holds the lowest and highest 0-based lines with code in this type. With no line
      // locations it stays inverted at MAX/MIN, so the check below fails.
      final int[] range = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
      for (Location location : outer.allLineLocations()) {
        final int locationLine = location.lineNumber() -1;
        range[0] = Math.min(range[0], locationLine);
        range[1] = Math.max(range[1], locationLine);
      }
      final AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
      try {
        if (position.getLine() >= range[0] && position.getLine() <= range[1]) {
          // this type does contain the position, but it has not been located in the first stage
          final int line = Math.min(range[0] + 1, range[1]);
          // let's verify once more in case the line info is shifted and all the locations for the class correspond to different source lines
          SourcePosition candidatePosition = SourcePosition.createFromLine(aClass.getContainingFile(), line);
          return aClass.equals(JVMNameUtil.getClassAt(candidatePosition)) ? outer : null;
        }
      }
      finally {
        token.finish();
      }
    }
    catch (AbsentInformationException ignore) {
    }
    return null;
  }
}
