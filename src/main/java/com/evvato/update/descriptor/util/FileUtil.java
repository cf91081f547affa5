package com.evvato.update.descriptor.util;

import java.io.File;

/**
 * File helpers for update files and repository folders.
 */
public class FileUtil {

    /**
     * Instantiates a new file util.
     */
    private FileUtil() { }

    /**
     * Gets the file extension: the text after the last dot of the file's name.
     *
     * @param file the file
     * @return the extension, or "" when the name has no dot
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Deletes every file in the folder and, when recursive, every subfolder with all it holds.
     * The folder itself stays.
     *
     * @param path the folder
     * @param recursive whether subfolders are deleted too
     */
    public static void deleteDirectoryContents(String path, boolean recursive) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    deleteDirectoryContents(child.getPath(), true);
                    child.delete();
                }
            } else {
                child.delete();
            }
        }
    }
}
