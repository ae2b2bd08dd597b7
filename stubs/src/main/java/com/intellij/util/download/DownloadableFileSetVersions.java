// Stand-in for the host: the versions of downloadable file sets that a description file lists (the program reads none of its members).
package com.intellij.util.download;

public interface DownloadableFileSetVersions<F extends DownloadableFileSetDescription> {
}
