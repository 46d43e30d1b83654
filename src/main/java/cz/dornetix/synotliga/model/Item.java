/*
 * A tagged list entry: kind is fixed at construction, while position and payload are mutable and
 * default to 0 and null when a constructor omits them.
 */
package cz.dornetix.synotliga.model;

public class Item {

    public final int kind;
    public int position;
    public Object payload;

    public Item(int kind) {
        this.kind = kind;
    }

    public Item(int kind, int position) {
        this.kind = kind;
        this.position = position;
    }

    public Item(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public Item(int kind, int position, Object payload) {
        this.kind = kind;
        this.position = position;
        this.payload = payload;
    }
}
