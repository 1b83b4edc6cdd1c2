package app.search;

/** Start (inclusive) and end (exclusive) of one search hit in a text. */
public class Match {

    private final int start;
    private final int end;

    /**
     * The hit covers end - start characters. For example, (3, 7) covers characters 3 to 6.
     */
    public Match(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
