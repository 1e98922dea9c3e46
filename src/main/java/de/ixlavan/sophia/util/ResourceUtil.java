package de.ixlavan.sophia.util;

import de.ixlavan.sophia.R;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Maps the icon file names of the configuration to drawable resources.
     */
    public static class TabIcon {

        /**
         * @param iconFileName a file name like "tab_map.png"
         * @return the id of the drawable of that name ("tab_map"); 0 when there is none
         */
        public static int getResourceId(String iconFileName) {
            if (iconFileName == null) {
                return 0;
            }
            String name = iconFileName;
            final int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(0, dot);
            }
            try {
                return R.drawable.class.getField(name).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return 0;
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String readTextFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the file, or the directory with everything inside it.
     */
    public static void delete(File file) {
        if (file.isDirectory()) {
            deleteDir(file, true);
        } else {
            file.delete();
        }
    }

    /**
     * Deletes everything inside the directory, and the directory itself when deleteSelf is set.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * @return true when the file system of the directory has at least the given number of bytes free
     */
    public static boolean isStorageSpaceAvailable(String dir, long bytes) {
        return new File(dir).getUsableSpace() >= bytes;
    }
}
