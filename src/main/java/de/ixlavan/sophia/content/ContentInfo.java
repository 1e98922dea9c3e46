/*
 * Pairs a content identifier with the file it is stored at, with value equality over both.
 */
package de.ixlavan.sophia.content;

import java.io.File;

/**
 * A content and the place where it is stored; equal when both are.
 */
public class ContentInfo {

    public final ContentIdentifier identifier;
    public final File contentPath;

    public ContentInfo(ContentIdentifier identifier, File contentPath) {
        this.identifier = identifier;
        this.contentPath = contentPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentInfo)) {
            return false;
        }
        ContentInfo other = (ContentInfo) o;
        // identifier must not be null, since equals and hashCode call it directly; a null
        // contentPath equals only another null path.
        return identifier.equals(other.identifier)
                && (contentPath == null ? other.contentPath == null : contentPath.equals(other.contentPath));
    }

    @Override
    public int hashCode() {
        return 31 * identifier.hashCode() + (contentPath == null ? 0 : contentPath.hashCode());
    }
}
