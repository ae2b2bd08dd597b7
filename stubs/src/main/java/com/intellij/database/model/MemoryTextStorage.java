// Stand-in for the host: keeps a database model's texts (sources) in memory.
package com.intellij.database.model;

public class MemoryTextStorage {
}
