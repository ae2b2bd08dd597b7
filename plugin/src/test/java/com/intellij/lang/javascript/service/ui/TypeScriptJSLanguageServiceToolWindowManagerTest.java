/*
 * Builds a tool window manager for the default project, ties its disposal to a fresh owner, and
 * drives lazyInit with a condition that counts its calls. The test checks when setup happens, that
 * the condition stops being asked after setup, and that the window can be set up again after the
 * owner is disposed.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** A language service's tool window: set up once on request, closed with its owner and set up anew afterwards. */
class TypeScriptJSLanguageServiceToolWindowManagerTest {
  @Test
  void windowIsSetUpOnceWhenAskedAndClosedWithItsOwner() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSLanguageServiceToolWindowManager manager =
      new JSLanguageServiceToolWindowManager(project, "TypeScript", "reference.tool.windows.typescript", null, null);
    Disposable owner = Disposer.newDisposable();
    // Registering the manager under owner makes disposing owner dispose the manager too.
    Disposer.register(owner, manager);
    AtomicInteger asked = new AtomicInteger();

    // The condition is true only from its second call: asked becomes 1, so the first call returns
    // false, and the second returns true when asked becomes 2.
    manager.lazyInit(p -> asked.incrementAndGet() > 1);
    assertFalse(manager.hasActiveConsoles(), "not set up while the condition fails");
    manager.lazyInit(p -> asked.incrementAndGet() > 1);
    assertTrue(manager.hasActiveConsoles());
    // The window is already set up, so this call must not run the condition and asked must stay at
    // 2.
    manager.lazyInit(p -> asked.incrementAndGet() > 1);
    assertEquals(2, asked.get(), "the condition is not asked again once the window is set up");
    assertNull(manager.getConsoleActions(), "a window without toolbar actions has none");

    Disposer.dispose(owner);
    assertFalse(manager.hasActiveConsoles(), "disposing the owner closes the window");
    // After disposal the condition is true on its first call, so one request is enough to set the
    // window up again.
    manager.lazyInit(p -> true);
    assertTrue(manager.hasActiveConsoles(), "a closed window is set up again on request");
  }
}
