package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/**
 * One inlay hint as the TypeScript service answers it: a plain text or a list of display parts, shown at a position
 * (line and offset from 1), with whitespace wanted before or after it.
 */
public class InlayHintItem {
  public String text;
  public InlayHintItemDisplayPart[] displayParts;
  public TypeScriptResponseCommon.Location position;
  public InlayHintKind kind;
  public Boolean whitespaceBefore;
  public Boolean whitespaceAfter;
}
