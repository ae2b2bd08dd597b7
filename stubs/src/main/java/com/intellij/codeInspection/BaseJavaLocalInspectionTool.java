// Stand-in for the host: an inspection of Java classes, methods and fields.
package com.intellij.codeInspection;

public abstract class BaseJavaLocalInspectionTool extends AbstractBaseJavaLocalInspectionTool {
}
