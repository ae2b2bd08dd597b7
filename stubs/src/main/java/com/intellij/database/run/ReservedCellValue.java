// Stand-in for the host: the special values of a grid cell.
package com.intellij.database.run;


public enum ReservedCellValue { NULL, DEFAULT, GENERATED, COMPUTED }
