// Stand-in for the host: the settings of the schema editor's table dialog.
package com.intellij.database.view.ui;

public class TableDialogSettings {
  /** What code the preview shows and what is done with it. */
  public static class Settings {
    public enum CodeType { CREATE_NEW_CODE, ALTER_CODE }

    public enum FinalAction { REPLACE_DDL, APPEND_DDL }

    public CodeType codeType = CodeType.ALTER_CODE;
    public FinalAction finalAction = FinalAction.REPLACE_DDL;
  }
}
