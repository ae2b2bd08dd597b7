// Stand-in for the host: data a copy-paste post-processor keeps with the copied text.
package com.intellij.codeInsight.editorActions;

import java.awt.datatransfer.DataFlavor;

public interface TextBlockTransferableData {
  DataFlavor getFlavor();

  /** How many offsets into the copied text the data keeps. */
  int getOffsetCount();

  /** Writes the kept offsets into offsets from index on; returns the index after them. */
  int getOffsets(int[] offsets, int index);

  /** Reads the kept offsets back from offsets from index on; returns the index after them. */
  int setOffsets(int[] offsets, int index);
}
