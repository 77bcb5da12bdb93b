/*
 * Base for parsers that read a tar.gz archive of JSON files. parse(String) unpacks the archive
 * with TgzUtil and passes each regular file in the resulting folder to the subclass's parse(File).
 * It then deletes the folder and the archive, and getTag supplies the log tag.
 */
package com.syvitec.sdk.contact.json;

import com.syvitec.sdk.utils.TgzUtil;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;

import java.io.File;

public abstract class JSONFileParser {
    public abstract boolean parse(File file);

    public abstract String getTag();

    /**
     * Returns false if the archive is missing, if unpacking yields no listable folder, or if any
     * file's parse fails; a failed file does not stop the remaining files from being parsed.
     */
    public boolean parse(String filePath) {
        boolean ret = true;
        File tarGzFile = new File(filePath);
        if (tarGzFile.exists()) {
            Logger.v(getTag(), "tar file size: " + FileSizeUtils.formatSize(tarGzFile.length()));
            long time = System.currentTimeMillis();
            File jsonFolder = TgzUtil.untarFile(new File(filePath));
            long time2 = System.currentTimeMillis();
            Logger.v(getTag(), "untar file, time exhaust: " + (time2 - time) + "ms");
            if (jsonFolder != null && jsonFolder.exists() && jsonFolder.listFiles() != null) {
                for (File file : jsonFolder.listFiles()) {
                    if (file.isFile()) {
                        if (!parse(file)) {
                            ret = false;
                        }
                    }
                }
                // File.delete removes a directory only when it is empty, so this relies on each
                // parse(File) deleting its own file, as DCMapParser and DepartmentParser do.
                jsonFolder.delete();
            } else {
                ret = false;
            }
            tarGzFile.delete();
        } else {
            ret = false;
        }
        return ret;
    }
}
