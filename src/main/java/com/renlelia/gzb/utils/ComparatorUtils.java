/*
 * Orders files with directories ahead of plain files, and within each group by name without regard
 * to case.
 */
package com.renlelia.gzb.utils;

import java.io.File;
import java.util.Comparator;

/**
 * 文件比较类
 *
 */
public class ComparatorUtils {

    /**
     * 根据File对文件、文件夹排序
     */
    public static class ComparatorFileByType implements Comparator<File> {

        int GREATER = 1;
        int LESS = -1;

        @Override
        public int compare(File o1, File o2) {
            if (o1.isDirectory() && !o2.isDirectory()) {
                return LESS;
            } else if (!o1.isDirectory() && o2.isDirectory()) {
                return GREATER;
            } else {
                // For example, "A.txt" sorts before "b.txt", because both names are lower-cased in
                // the default locale.
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        }
    }
}
