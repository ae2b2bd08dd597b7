/*
 * Tests how a Ruby debugger stack frame is shown and how it lists its variables. The tests expect
 * frames outside the project to be shown grayed while keeping italic style. A frame without a file
 * is expected to have no source position, no evaluator and a "not available" label. A debugger
 * proxy that fails while getting ready is expected to end the variable list with the error text
 * alone.
 */
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.rubyforge.debugcommons.RubyDebuggerException;
import org.rubyforge.debugcommons.RubyDebuggerProxy;
import org.rubyforge.debugcommons.model.RubyFrame;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Frames are built over a RubyFrame with only a name, so no local file is involved.
 */
class RubyStackFrameTest {
  @Test
  void framesOutsideTheProjectAreGrayedKeepingItalic() {
    // For a frame in the project the attributes come back unchanged.
    assertSame(SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES,
               RubyStackFrame.processAttributes(true, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES));
    // Outside the project, regular italic becomes gray italic and plain regular becomes grayed.
    assertSame(SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES,
               RubyStackFrame.processAttributes(false, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES));
    assertSame(SimpleTextAttributes.GRAYED_ATTRIBUTES,
               RubyStackFrame.processAttributes(false, SimpleTextAttributes.REGULAR_ATTRIBUTES));
  }

  @Test
  void aFrameWithoutLocalPositionShowsNotAvailableAndHasNoEvaluator() {
    // The RubyFrame has no file, so the frame cannot resolve a source position.
    RubyStackFrame frame = new RubyStackFrame(ProjectManager.getInstance().getDefaultProject(), new RubyDebugProcess(),
                                              new RubyDebuggerProxy(), new RubyFrame(null, "each", null, null));
    assertNull(frame.getSourcePosition());
    assertNull(frame.getEvaluator());
    assertFalse(frame.isInProjectFrame());
    List<String> fragments = new ArrayList<>();
    // Records each appended text fragment and ignores its attributes.
    frame.customizePresentation(new ColoredTextContainer() {
      @Override
      public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
        fragments.add(fragment);
      }
    });
    // Exactly one fragment is expected, equal to the message key string.
    assertEquals(List.of("ruby.debugger.stackframe.not.available"), fragments);
    assertEquals("each", frame.getName());
  }

  @Test
  void aFailingDebuggerProxyEndsTheVariablesWithItsError() {
    // Makes the readiness wait fail, so computing children cannot reach the variables.
    RubyDebuggerProxy proxy = new RubyDebuggerProxy() {
      @Override
      public void waitForDebuggerProxyReady() throws RubyDebuggerException {
        throw new RubyDebuggerException("timed out");
      }
    };
    RubyStackFrame frame = new RubyStackFrame(ProjectManager.getInstance().getDefaultProject(), new RubyDebugProcess(),
                                              proxy, new RubyFrame(null, "each", null, null));
    List<String> shown = new ArrayList<>();
    // Records "children" for any added children and the text of any error message, in the order
    // they arrive.
    frame.computeChildren(new XCompositeNode() {
      @Override
      public void addChildren(@NotNull XValueChildrenList children, boolean last) {
        shown.add("children");
      }

      @Override
      public void setErrorMessage(@NotNull String errorMessage) {
        shown.add(errorMessage);
      }
    });
    // Only the proxy's error message arrives; no children are added.
    assertEquals(List.of("timed out"), shown);
  }
}
