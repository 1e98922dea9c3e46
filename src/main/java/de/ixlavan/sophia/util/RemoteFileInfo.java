package de.ixlavan.sophia.util;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file on the server: where it is, how large it is and where it goes once downloaded.
 */
public class RemoteFileInfo {

    public final URL url;
    public final long fileSize;
    public final File targetFile;

    public RemoteFileInfo(final URL url, final long fileSize, final File targetFile) {
        this.url = url;
        this.fileSize = fileSize;
        this.targetFile = targetFile;
    }

    /**
     * The identifier depends on the URL alone and is usable as a file name (an MD5 hex digest).
     */
    public String getIdentifier() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.toString().getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
