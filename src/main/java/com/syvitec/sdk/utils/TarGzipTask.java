package com.syvitec.sdk.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a directory (or a single file) into a .tar.gz archive. Entry names use "/" and are
 * relative to the source directory; with includeBaseDir they start with the directory's own
 * name instead, e.g. "20240131_093005/local_contacts.json".
 */
public class TarGzipTask {

    private final File mSource;
    private final File mOutput;
    private final boolean mIncludeBaseDir;

    public TarGzipTask(File source, File output, boolean includeBaseDir) {
        mSource = source;
        mOutput = output;
        mIncludeBaseDir = includeBaseDir;
    }

    /**
     * Writes the archive; a failed run removes the partial output file.
     */
    public void tarGzip() throws IOException {
        if (mSource == null || !mSource.exists()) {
            throw new IOException("nothing to archive: " + mSource);
        }
        File parent = mOutput.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean done = false;
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(mOutput))));
        try {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            if (mSource.isDirectory()) {
                String prefix = mIncludeBaseDir ? mSource.getName() + "/" : "";
                if (!prefix.isEmpty()) {
                    tar.putArchiveEntry(new TarArchiveEntry(mSource, prefix));
                    tar.closeArchiveEntry();
                }
                addChildren(tar, mSource, prefix);
            } else {
                addFile(tar, mSource, mSource.getName());
            }
            tar.finish();
            done = true;
        } finally {
            try {
                tar.close();
            } catch (IOException e) {
                if (done) {
                    throw e;
                }
            } finally {
                if (!done) {
                    mOutput.delete();
                }
            }
        }
    }

    private void addChildren(TarArchiveOutputStream tar, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.equals(mOutput)) {
                continue;
            }
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                tar.putArchiveEntry(new TarArchiveEntry(child, name + "/"));
                tar.closeArchiveEntry();
                addChildren(tar, child, name + "/");
            } else {
                addFile(tar, child, name);
            }
        }
    }

    private void addFile(TarArchiveOutputStream tar, File file, String name) throws IOException {
        tar.putArchiveEntry(new TarArchiveEntry(file, name));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                tar.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        tar.closeArchiveEntry();
    }
}
