// Stand-in for the host: the JSON reader a protocol reply is read with.
package org.jetbrains.io;

public class JsonReaderEx {
}
