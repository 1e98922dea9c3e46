package de.ixlavan.sophia.util;

/**
 * Two colours that go together, like a text colour and its shadow.
 */
public class ColorPair {

    public final int first;
    public final int second;

    public ColorPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
