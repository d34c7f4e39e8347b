/*
 * Tracks nesting while arrays and maps are walked, keeping for each open level its kind and how
 * many items are still expected. Slot 0 is the root, with kind 0.
 */
package app.auth;

public final class ContainerStack {
    private int top = 0;
    /**
     * There are 128 slots and the root takes slot 0, so at most 127 containers can be open at
     * once.
     */
    private byte[] types = new byte[128];
    private int[] counts = new int[128];

    public ContainerStack() {
        this.types[this.top] = 0;
    }

    public void pushArray(int count) {
        ++this.top;
        this.types[this.top] = 1;
        this.counts[this.top] = count;
    }

    public void pushMap(int count) {
        ++this.top;
        this.types[this.top] = 2;
        // A map counts its keys and values separately, so a map of 3 entries expects 6 items.
        this.counts[this.top] = count * 2;
    }

    public void countDown() {
        // Callers decrement after each item and pop once currentCount reaches 0.
        --this.counts[this.top];
    }

    public void pop() {
        --this.top;
    }

    public int currentCount() {
        return this.counts[this.top];
    }

    public boolean isArray() {
        return this.types[this.top] == 1;
    }

    public boolean isMap() {
        return this.types[this.top] == 2;
    }
}
