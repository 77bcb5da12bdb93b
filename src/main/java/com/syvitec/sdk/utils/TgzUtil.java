/*
 * Extracts gzip-compressed tar archives and zip archives into a directory whose path is the
 * archive path plus "_dir", and packs a directory through TarGzipTask. Both extractors build each
 * entry's target path and pass it, with the output directory, to isInsideDir; entries that resolve
 * elsewhere are skipped, and the rest are streamed to disk through a 1024-byte buffer. Each public
 * method reports failure by returning null instead of throwing, and the two extractors print the
 * stack trace of what they catch.
 */
package com.syvitec.sdk.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TgzUtil {
    
    /**
     * Returns the output directory once every entry has been processed, or null if opening,
     * decoding or writing fails; files written before a failure are left on disk.
     */
    public static File untarFile(File source) {
        BufferedInputStream inputStream = null;
        String outputDirName = "";
        try {
            TarArchiveEntry entry = null;
            // The gzip layer is decoded first and the tar reader is created over it by format
            // name, so the source must be a gzip-compressed tar.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(
                    new FileInputStream(source)));
            ArchiveInputStream inputSteam = new ArchiveStreamFactory().createArchiveInputStream(
                    "tar", gzipInputStream);
            // Entry bytes are read through this buffered wrapper of the tar stream, and it is the
            // only stream the finally block closes.
            inputStream = new BufferedInputStream(inputSteam);

            int size = 1024;
            byte buffer[] = new byte[size];
            entry = (TarArchiveEntry) inputSteam.getNextEntry();
            String basePath = source.getPath();
            // For example, source "/data/pkg.tgz" extracts into "/data/pkg.tgz_dir".
            outputDirName = basePath + "_dir";
            while (entry != null) {
                String fileName = entry.getName();
                // Entry names use "/" separators, and each segment is appended with
                // File.separator, so "a/b.txt" becomes outputDirName followed by the separator,
                // "a", the separator and "b.txt".
                String[] tmpfileNames = fileName.split("/");
                String tmpPath = outputDirName;
                for (int i = 0; i < tmpfileNames.length; i++) {
                    String dir = tmpfileNames[i];
                    tmpPath += File.separator + dir;
                }
                // An entry such as "../x" canonicalizes to a path outside the output directory and
                // is skipped without writing anything.
                if (!isInsideDir(new File(outputDirName), new File(tmpPath))) {
                    entry = (TarArchiveEntry) inputSteam.getNextEntry();
                    continue;
                }
                // A name ending in "/" marks a directory entry, which is only created; any other
                // entry is written as a file.
                if (!fileName.endsWith("/")) {
                    File file = new File(tmpPath);
                    // Parent directories are created on demand because a file entry can come
                    // before its directory entry or have none.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    file.createNewFile();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            new FileOutputStream(file));
                    int num;
                    // The tar stream reports -1 at the end of the current entry, which ends this
                    // copy loop before the next getNextEntry call.
                    while ((num = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, num);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                } else {
                    File file = new File(tmpPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }
                entry = (TarArchiveEntry) inputSteam.getNextEntry();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ArchiveException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when extraction completed; failures return null.
        return new File(outputDirName);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links; the trailing separator on the
     * prefix keeps "/out_dir2" from counting as inside "/out_dir".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Runs TarGzipTask with the given directory, the output file and false, and returns output, or
     * null if the task throws IOException.
     */
    public static File tarFile(File sourceDir, File output) {
        try {
            new TarGzipTask(sourceDir, output, false).tarGzip();
        } catch (IOException e) {
            return null;
        }
        return output;
    }

    /**
     * Extracts into the zip path plus "_dir" and returns that directory, or null after any
     * IOException, including one from the canonical path lookups in isInsideDir.
     */
    public static File unZipFile(File zip) {
        ZipFile zipFile = null;
        OutputStream o = null;
        InputStream i = null;
        try {
            File f;
            zipFile = new ZipFile(zip);
            Enumeration en = zipFile.entries();
            ZipEntry zipEntry = null;
            String outputDirName = zip.getPath() + "_dir";
            while (en.hasMoreElements()) {
                zipEntry = (ZipEntry) en.nextElement();
                // Entries whose name ends with File.separator are treated as directories and
                // skipped; directories appear only as the parents of extracted files.
                if (zipEntry.getName().endsWith(File.separator)) {
                    continue;
                }
                // The entry name is resolved against the output directory, and a name that
                // canonicalizes outside it is skipped.
                f = new File(outputDirName, zipEntry.getName());
                if (!isInsideDir(new File(outputDirName), f)) {
                    continue;
                }
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                f.createNewFile();
                // 获取文件的输出流
                o = new BufferedOutputStream(new FileOutputStream(f));
                // 读取（字节）字节到缓冲区
                i = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = 0;
                while ((length = i.read(buffer, 0, bufferSize)) != -1) {
                    o.write(buffer, 0, length);
                }
                i.close();
                // Each stream is set to null after closing, so the finally block closes only a
                // stream left open by an exception.
                i = null;
                // 关闭
                o.flush();
                o.close();
                o = null;
            }
            return new File(outputDirName);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (null != i)
                try {
                    i.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            try {
                if (null != o)
                    o.close();
                if (null != zipFile)
                    zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
