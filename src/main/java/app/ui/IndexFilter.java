package app.ui;

/** A predicate on an index. */
public interface IndexFilter {
    boolean accept2(int index);
}
