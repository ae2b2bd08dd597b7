/*
 * Position manager the debugger uses for AspectJ sources. It turns JDI locations into source
 * positions, and turns source positions into loaded types, line locations and class-prepare
 * requests. Each source-to-VM method first calls checkDomain, so it throws NoDataException for
 * non-AspectJ files. It then uses findClassAt's ClassData to choose between a direct name lookup
 * and a search through the nested types of the outer class.
 */
package com.intellij.lang.aspectj.debug;

import com.intellij.debugger.NoDataException;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.JVMNameUtil;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AspectJPositionManager implements PositionManager {
  private final DebugProcess myDebugProcess;

  public AspectJPositionManager(DebugProcess debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Nullable
  public SourcePosition getSourcePosition(@Nullable Location location) throws NoDataException {
    if (location == null) {
      throw new NoDataException();
    }

    // -1 marks an unknown line. An InternalException or InternalError from the VM while reading
    // the line is swallowed and leaves it at -1.
    int lineNumber = -1;
    try {
      lineNumber = location.lineNumber() - 1;
    }
    catch (InternalException ignore) {
    } catch (InternalError ignore) {
    }
    // Any negative result becomes -1. For example, a JDI line of -1 gives -2, which is normalized
    // to -1.
    if (lineNumber < 0) {
      lineNumber = -1;
    }
    
    final PsiClass psiClass = AspectJDebugUtil.findClassByLocation(location, myDebugProcess.getProject(), myDebugProcess.getSearchScope());
    // The file of the class's navigation element decides which of the branches below applies.
    final PsiFile psiFile = psiClass != null? psiClass.getNavigationElement().getContainingFile() : null;
    if (psiFile instanceof PsiAspectJFile) {
      return SourcePosition.createFromLine(psiFile, lineNumber);
    }
    
    if (psiFile instanceof PsiJavaFile && lineNumber == 0) {
      final String signature = location.method().signature();
      if (signature != null) {
        try {
          for (PsiMethod candidate : psiClass.findMethodsByName(location.method().name(), false)) {
            // Computing the JVM signature needs the process as a DebugProcessImpl. An
            // EvaluateException abandons the search.
            if (candidate instanceof PsiInterTypeMethod && JVMNameUtil.getJVMSignature(candidate).getName((DebugProcessImpl)myDebugProcess).equals(signature)) {
              return SourcePosition.createFromLine(candidate.getContainingFile(), -1);
            }
          }
        }
        catch (EvaluateException ignore) {
        }
      }
    }

    // Every other case, including a class not found, ends here.
    throw new NoDataException();
  }

  @NotNull
  public List<ReferenceType> getAllClasses(final SourcePosition position) throws NoDataException {
    AspectJDebugUtil.checkDomain(position);
    final AspectJDebugUtil.ClassData classData = AspectJDebugUtil.findClassAt(position);
    if (classData == null) {
      return Collections.emptyList();
    }
    // For a directly named class, every loaded type with that name is returned as it is.
    if (classData.isTopLevel) {
      return myDebugProcess.getVirtualMachineProxy().classesByName(classData.topClassName);
    }

    // The outer name may match several loaded types, and each one adds at most one nested match to
    // the result.
    final List<ReferenceType> outers = myDebugProcess.getVirtualMachineProxy().classesByName(classData.topClassName);
    final List<ReferenceType> result = new ArrayList<ReferenceType>(outers.size());
    for (ReferenceType outer : outers) {
      ReferenceType nested = AspectJDebugUtil.findNestedClass(outer, classData.aClass, position, myDebugProcess.getVirtualMachineProxy());
      if (nested != null) {
        result.add(nested);
      }
    }
    return result;
  }

  @NotNull
  public List<Location> locationsOfLine(final ReferenceType type, final SourcePosition position) throws NoDataException {
    AspectJDebugUtil.checkDomain(position);
    try {
      // Converts to a 1-based JDI line and queries the "Java" stratum with no source-name filter.
      final int line = position.getLine() + 1;
      final List<Location> locations = type.locationsOfLine("Java", null, line);
      // No matching code and missing line information both give an empty list.
      if (locations.size() > 0) {
        return locations;
      }
    }
    catch (AbsentInformationException ignore) {
    }
    return Collections.emptyList();
  }
  
  @Nullable
  public ClassPrepareRequest createPrepareRequest(final ClassPrepareRequestor requestor, final SourcePosition position) throws NoDataException {
    AspectJDebugUtil.checkDomain(position);
    final AspectJDebugUtil.ClassData classData = AspectJDebugUtil.findClassAt(position);
    if (classData == null) {
      return null;
    }
    // A directly named class gets a prepare request for its exact name.
    if (classData.isTopLevel) {
      return myDebugProcess.getRequestsManager().createClassPrepareRequest(requestor, classData.topClassName);
    }

    // Otherwise the request matches every name starting with the outer name plus '$'. The wrapper
    // forwards a prepared type only if it has code on the line or getAllClasses picks it for the
    // position. On NoDataException the type is dropped silently.
    return myDebugProcess.getRequestsManager().createClassPrepareRequest(new ClassPrepareRequestor() {
      public void processClassPrepare(DebugProcess debuggerProcess, ReferenceType referenceType) {
        final PositionManager positionManager = debuggerProcess.getPositionManager();
        try {
          if (positionManager.locationsOfLine(referenceType, position).size() > 0) {
            requestor.processClassPrepare(debuggerProcess, referenceType);
          } else {
            final List<ReferenceType> positionClasses = positionManager.getAllClasses(position);
            if (positionClasses.contains(referenceType)) {
              requestor.processClassPrepare(debuggerProcess, referenceType);
            }
          }
        }
        catch (NoDataException ignore) {
        }
      }
    }, classData.topClassName + "$*");
  }

}
