/*
 * Checks the debugger position manager for AspectJ files. For a .aj source position it asks the
 * class for locations in the "Java" stratum at the 0-based line plus one, and it returns whatever
 * list comes back, even an empty one. For any other file, and for a location with no data, it
 * throws NoDataException so the debugger tries other managers.
 */
package com.intellij.lang.aspectj.debug;

import com.intellij.debugger.NoDataException;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.PositionManagerFactory;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.SourcePosition;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.psi.PsiFile;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Breakpoint lines of .aj files map to JDI's 1-based lines; other files are left to other position managers. */
class AspectJPositionManagerTest {
  // made by the factory the descriptor registers, as the debugger asks for each debug process
  private final PositionManager manager = PositionManagerFactory.EP_NAME.getExtensionList().stream()
    .map(factory -> factory.createPositionManager((DebugProcess)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DebugProcess.class}, (p, m, a) -> null)))
    .filter(AspectJPositionManager.class::isInstance).findFirst().orElseThrow();
  private final PsiAspectJFile ajFile = List::of;

  @Test
  void aspectJLinesAreAskedOneBasedInTheJavaStratum() throws Exception {
    Location location = (Location)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Location.class}, (p, m, a) -> null);
    List<Object[]> asked = new ArrayList<>();
    ReferenceType type = (ReferenceType)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReferenceType.class}, (p, m, a) -> {
      if (m.getName().equals("locationsOfLine") && a.length == 3) {
        asked.add(a);
        return (Integer)a[2] == 5 ? List.of(location) : List.of();
      }
      return null;
    });
    assertEquals(List.of(location), manager.locationsOfLine(type, SourcePosition.createFromLine(ajFile, 4)));
    assertEquals("Java", asked.get(0)[0]);
    assertEquals(List.of(), manager.locationsOfLine(type, SourcePosition.createFromLine(ajFile, 7)));
  }

  @Test
  void otherFilesAndMissingLocationsHaveNoData() {
    PsiFile javaFile = new PsiFile() { };
    // A plain PsiFile is not an AspectJ file, so both lookups throw.
    assertThrows(NoDataException.class, () -> manager.locationsOfLine(null, SourcePosition.createFromLine(javaFile, 4)));
    assertThrows(NoDataException.class, () -> manager.getAllClasses(SourcePosition.createFromLine(javaFile, 4)));
    assertThrows(NoDataException.class, () -> manager.getSourcePosition(null));
  }
}
