// Stand-in for the host: marks an inspection whose fixes the code cleanup may apply.
package com.intellij.codeInspection;

public interface CleanupLocalInspectionTool {
}
