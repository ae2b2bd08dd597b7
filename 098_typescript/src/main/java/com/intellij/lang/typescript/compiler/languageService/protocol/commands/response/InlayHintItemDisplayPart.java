package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** One piece of an inlay hint's text, with the range it stands for when it has one. */
public class InlayHintItemDisplayPart {
  public String text;
  public TypeScriptResponseCommon.FileSpan span;
}
