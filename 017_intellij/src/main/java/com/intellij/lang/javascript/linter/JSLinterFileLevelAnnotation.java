package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * A linter problem that concerns the whole file (a missing interpreter or package, a broken config),
 * shown above the editor rather than at a position.
 */
public class JSLinterFileLevelAnnotation {
  private final Icon myIcon;
  private String myMessage;
  private final HighlightSeverity mySeverity;
  private String myShortMessage;
  private final JSLinterStandardFixes myFixes;

  public JSLinterFileLevelAnnotation(@NotNull String message) {
    this(null, message, HighlightSeverity.ERROR);
  }

  public JSLinterFileLevelAnnotation(@Nullable Icon icon, @NotNull String message, @NotNull HighlightSeverity severity) {
    this(icon, message, severity, new JSLinterStandardFixes());
  }

  public JSLinterFileLevelAnnotation(@Nullable Icon icon, @NotNull String message, @NotNull HighlightSeverity severity,
                                     @NotNull JSLinterStandardFixes fixes) {
    myFixes = fixes;
    myIcon = icon;
    myMessage = message;
    mySeverity = severity;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @NotNull
  public JSLinterStandardFixes getFixes() {
    return myFixes;
  }

  @Nullable
  public String getShortMessage() {
    return myShortMessage;
  }

  public void setShortMessage(@Nullable String shortMessage) {
    myShortMessage = shortMessage;
  }

  /** Puts the linter's name (e.g. "ESLint: ") before the message. */
  public void prefix(@NotNull String prefix) {
    myMessage = prefix + myMessage;
  }
}
