package de.ixlavan.sophia.model;

/**
 * Selects the entities whose column has the value; a null value selects those where it is empty.
 */
public class Filter {

    public final String column;
    public final Object value;

    public Filter(String column, Object value) {
        this.column = column;
        this.value = value;
    }
}
