/*
 * Wraps one debug-commons RubyFrame as an IntelliJ XStackFrame so the debugger UI can show it,
 * list its variables and evaluate expressions in it. The constructor maps the frame to a local
 * source position through the process's position converter. It also records whether that file lies
 * in project content, and customizePresentation grays the label when it does not. computeChildren
 * runs on a pooled thread and adds children in this order: receiver, return value, locals, then
 * context variables, then a bottom group of globals. Smart step-into variants are fetched from the
 * proxy on first request and cached in the frame.
 */
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueGroup;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.debugger.ContextVariablesCollector;
import org.jetbrains.plugins.ruby.ruby.debugger.RubyDebuggerSupportUtils;
import org.jetbrains.plugins.ruby.ruby.debugger.values.RubyDebugValueFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.plugins.ruby.ruby.presentation.RContainerPresentationUtil;
import org.jetbrains.plugins.ruby.ruby.presentation.RMethodPresentationUtil;
import org.rubyforge.debugcommons.RubyDebuggerException;
import org.rubyforge.debugcommons.RubyDebuggerProxy;
import org.rubyforge.debugcommons.model.RubyFrame;
import org.rubyforge.debugcommons.model.RubyStepVariant;
import org.rubyforge.debugcommons.model.RubySuspensionLocation;
import org.rubyforge.debugcommons.model.RubyThread;
import org.rubyforge.debugcommons.model.RubyVariable;

import static com.intellij.ui.SimpleTextAttributes.GRAYED_ATTRIBUTES;
import static com.intellij.ui.SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES;
import static com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES;
import static com.intellij.ui.SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES;

final public class RubyStackFrame extends XStackFrame {
  private static final Logger LOG = Logger.getInstance(RubyStackFrame.class);

  /**
   * Every instance returns this one object from getEqualityObject, so the platform's
   * equality-object check treats any two Ruby frames alike; this is separate from equals and
   * hashCode below.
   */
  private static final Object RUBY_STACK_FRAME_EQUALITY_OBJECT = new Object();
  @Override
  public Object getEqualityObject() {
    // All Ruby frames share the same equality object
    return RUBY_STACK_FRAME_EQUALITY_OBJECT;
  }

  private final Project myProject;
  /**
   * Stays null until getSmartStepIntoVariants first fetches the list from the proxy.
   */
  private List<RubyStepVariant> mySmartStepIntoVariants;
  /**
   * Package-visible and mutable; nothing in this class sets it, but it takes part in equals and
   * hashCode.
   */
  boolean myIsUnableToStepSuspensionStack = false;

  /**
   * Null when the converter gives no position or gives one with a negative line.
   */
  @Nullable
  private final XSourcePosition myXSourcePosition;

  @NotNull private final RubyFrame myRubyFrame;
  private final RubyDebuggerProxy myDebuggerProxy;
  @NotNull private final RubyDebugProcess myRubyDebugProcess;
  /**
   * Computed once in the constructor, so a later change to the project's content roots does not
   * affect this frame.
   */
  private final boolean myIsInProjectFrame;

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {
    // Runs off the calling thread because waiting for the proxy blocks. A RubyDebuggerException is
    // logged and shown on the node as an error message.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // Must finish before the frame is read; it blocks, which is why this body runs on a pooled
        // thread.
        myDebuggerProxy.waitForDebuggerProxyReady();
        List<RubyVariable> variables = new LinkedList<>();
        // With no location, the receiver and return value are skipped and only the frame's own
        // variables are listed.
        if (myRubyFrame.getLocation() != null) {
          if (myRubyFrame.getLocation().getType() == RubySuspensionLocation.Type.METHOD) {
            // Takes the innermost method of the location; an empty method list yields null, so no
            // receiver is added.
            String nativeMethodName = ContainerUtil.getLastItem(myRubyFrame.getLocation().getLocationMethods());
            // yield has nil receiver
            if (nativeMethodName != null && !nativeMethodName.equals("yield")) {
              variables.add(myRubyFrame.getReceiver());
            }
          }

          // The return value is shown only if the debugger features allow it and the frame is
          // stopped on leaving a method.
          if (getFeatures().isObtainingReturnValuesSupported()
              && myRubyFrame.getLocation().getType() == RubySuspensionLocation.Type.LEAVE) {
            variables.add(myRubyFrame.getReturnValue());
          }
        }
        // Locals are appended after the receiver and return value, so those two appear first in
        // the tree.
        variables.addAll(Arrays.asList(myRubyFrame.getVariables()));

        RubyDebuggerSupportUtils.addRubyVariablesToNode(myProject, getSourcePosition(), node, variables.toArray(RubyVariable.EMPTY_ARRAY), this, null, false, false);
        ContextVariablesCollector contextVariableCollector = new ContextVariablesCollector(myProject, node, this, getSourcePosition());
        contextVariableCollector.addContextVariableNodes();
        // The names the collector already added are passed to the globals factory along with the
        // proxy.
        Set<String> alreadyProcessedContextVariables = contextVariableCollector.getProcessedContextVariables();
        XValueGroup globals = RubyDebugValueFactory.createGlobalVariables(myProject, getSourcePosition(), myDebuggerProxy,
                                                                          alreadyProcessedContextVariables, this);
        // Passing true marks this as the last batch of children for the node.
        node.addChildren(XValueChildrenList.bottomGroup(globals), true);
      } catch (RubyDebuggerException e) {
        LOG.info(e);
        // Some exceptions carry no message, so toString is used to avoid showing an empty error.
        node.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
      }
    });
  }

  public RubyStackFrame(Project project,
                        @NotNull RubyDebugProcess process,
                        RubyDebuggerProxy debuggerProxy,
                        @NotNull RubyFrame frame) {
    myProject = project;
    myRubyFrame = frame;
    myDebuggerProxy = debuggerProxy;
    myRubyDebugProcess = process;
    // The converter maps the debuggee's file and line to a local file; it may return null.
    final XSourcePosition localPosition = getRubyDebugProcess().getPositionConverter().createLocalPosition(new RubyPosition(getRubyFrame()));
    // A null position stays null, and a position on line -1 also becomes null, so a line of 0 or
    // more is kept.
    myXSourcePosition = localPosition == null || localPosition.getLine() >= 0 ? localPosition : null;
    // The project file index is queried inside a read action; the flag is false when there is no
    // position at all.
    myIsInProjectFrame = localPosition != null && ReadAction.compute(()->ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(localPosition.getFile()));
  }

  @Nullable
  @Override
  public XSourcePosition getSourcePosition() {
    return myXSourcePosition;
  }

  @NotNull
  private RubyDebugProcess getRubyDebugProcess() {
    return myRubyDebugProcess;
  }

  @NotNull
  public final RubyDebuggerFeatureBean getFeatures() {
    return getRubyDebugProcess().myFeatures;
  }

  public boolean isInProjectFrame() {
    return myIsInProjectFrame;
  }

  @Override
  public void customizePresentation(@NotNull ColoredTextContainer component) {
    XSourcePosition textPosition = getSourcePosition();
    // Without a position, only the "not available" text is shown and no icon is set.
    if (textPosition == null) {
      component.append(RBundle.message("ruby.debugger.stackframe.not.available"), REGULAR_ATTRIBUTES);
      return;
    }

    VirtualFile file = textPosition.getFile();
    Document document = FileDocumentManager.getInstance().getDocument(file);
    // Without a document or PSI file the method returns early, leaving the label empty and without
    // an icon.
    if (document == null) return;

    PsiFile psiFile = PsiDocumentManager.getInstance(myProject).getPsiFile(document);
    if (psiFile == null) return;

    boolean isInProjectFrame = isInProjectFrame();

    int line = textPosition.getLine();
    // Guards against a stale line number past the end of the document, which would make
    // getLineStartOffset fail.
    if (line >= document.getLineCount()) return;
    // The element at the start of the line is used to find the enclosing container; it may be
    // whitespace or null, which gives a null container.
    PsiElement element = psiFile.findElementAt(document.getLineStartOffset(line));

    RContainer container = PsiTreeUtil.getParentOfType(element, RContainer.class);

    // Stays regular when there is no method name; once a name is shown, the location that follows
    // becomes italic.
    SimpleTextAttributes methodAttrs = REGULAR_ATTRIBUTES;
    String methodName = myRubyFrame.getLabel();
    // Without a frame label, fall back to the name of the enclosing method
    if (methodName == null && container instanceof RMethod) {
      RMethod method = (RMethod)container;

      methodName = RMethodPresentationUtil.formatName(method, 1);
    }
    if (methodName != null) {
      // With a name the label reads like "foo [bar.rb:12]", and without one like "bar.rb:12"; the
      // number is the zero-based line plus one.
      component.append(methodName, processAttributes(isInProjectFrame, REGULAR_ATTRIBUTES));
      methodAttrs = REGULAR_ITALIC_ATTRIBUTES;
      component.append(" [", processAttributes(isInProjectFrame, methodAttrs));
    }
    component.append(file.getName(), processAttributes(isInProjectFrame, methodAttrs));
    component.append(":", processAttributes(isInProjectFrame, methodAttrs));
    component.append(String.valueOf(line + 1), processAttributes(isInProjectFrame, methodAttrs));
    if (methodName != null) {
      component.append("]", processAttributes(isInProjectFrame, methodAttrs));
    }

    // For a method inside a class or module, the grayed container name is added; a method defined
    // directly in the file adds nothing.
    if (container instanceof RMethod) {
      RContainer parentContainer = container.getParentContainer();
      if (parentContainer != null && !(parentContainer instanceof PsiFile)) {
        component.append(" (", processAttributes(isInProjectFrame, GRAYED_ATTRIBUTES));
        component.append(RContainerPresentationUtil.getContainerNameWithLocation(parentContainer, false),
                         processAttributes(isInProjectFrame, GRAYED_ATTRIBUTES));
        component.append(")", processAttributes(isInProjectFrame, GRAYED_ATTRIBUTES));
      }
    }
    component.setIcon(AllIcons.Debugger.Frame);
  }

  public RubyThread getRubyThread() {
    return myRubyFrame.getThread();
  }

  /**
   * Frames in project content keep their attributes. Other frames become gray: italic styles map
   * to gray italic and all other styles to plain gray, so REGULAR_ITALIC_ATTRIBUTES gives
   * GRAY_ITALIC_ATTRIBUTES.
   */
  public static SimpleTextAttributes processAttributes(boolean isInProjectFrame, @NotNull SimpleTextAttributes originalAttributes) {
    if (isInProjectFrame) {
      return originalAttributes;
    }
    else {
      final SimpleTextAttributes attributes =
        (originalAttributes.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0 ?
          GRAY_ITALIC_ATTRIBUTES :
          GRAYED_ATTRIBUTES;
      return attributes;
    }
  }

  @Override
  public XDebuggerEvaluator getEvaluator() {
    // Without a source position no evaluator is offered, so expressions cannot be evaluated in
    // this frame.
    if (getSourcePosition() != null)
    return new RubyDebuggerEvaluator(myProject, this, myDebuggerProxy);
    else return null;
  }

  @NotNull
  public RubyFrame getRubyFrame() {
    return myRubyFrame;
  }

  public List<RubyStepVariant> getSmartStepIntoVariants() {
    // If the proxy returns null, the field stays null and the proxy is asked again on the next
    // call.
    if (mySmartStepIntoVariants == null) {
      mySmartStepIntoVariants = myDebuggerProxy.getSmartStepIntoVariants();
    }
    return mySmartStepIntoVariants;
  }

  public String getName() {
    return myRubyFrame.getName();
  }

  /**
   * Compares every field except the cached step-into variants, matching the fields used by
   * hashCode.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RubyStackFrame)) return false;

    final RubyStackFrame frame = (RubyStackFrame)o;

    if (myIsUnableToStepSuspensionStack != frame.myIsUnableToStepSuspensionStack) return false;
    if (myIsInProjectFrame != frame.myIsInProjectFrame) return false;
    if (!Objects.equals(myProject, frame.myProject)) return false;
    if (!Objects.equals(myXSourcePosition, frame.myXSourcePosition)) return false;
    // The frame and the process are declared NotNull, so they are compared directly; the other
    // reference fields are compared null-safely.
    if (!myRubyFrame.equals(frame.myRubyFrame)) return false;
    if (!Objects.equals(myDebuggerProxy, frame.myDebuggerProxy)) return false;
    if (!myRubyDebugProcess.equals(frame.myRubyDebugProcess)) return false;

    return true;
  }

  public int hashCode() {
    // Combines the same fields as equals using the usual multiply-by-31 scheme, with booleans
    // counted as 1 or 0.
    int result;
    result = (myProject != null ? myProject.hashCode() : 0);
    result = 31 * result + (myIsUnableToStepSuspensionStack ? 1 : 0);
    result = 31 * result + (myXSourcePosition != null ? myXSourcePosition.hashCode() : 0);
    result = 31 * result + myRubyFrame.hashCode();
    result = 31 * result + (myDebuggerProxy != null ? myDebuggerProxy.hashCode() : 0);
    result = 31 * result + myRubyDebugProcess.hashCode();
    result = 31 * result + (myIsInProjectFrame ? 1 : 0);
    return result;
  }

  public String toString() {
    // Leaves out the project, the process and the project-content flag.
    return "RubyStackFrame{" +
           "mySmartStepIntoVariants=" + mySmartStepIntoVariants +
           ", myIsUnableToStepSuspensionStack=" + myIsUnableToStepSuspensionStack +
           ", myXSourcePosition=" + myXSourcePosition +
           ", myFrame=" + myRubyFrame +
           ", myDebuggerProxy=" + myDebuggerProxy +
           '}';
  }
}
