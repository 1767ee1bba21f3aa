/*
 * Immutable value for one category row, built once and then read only through its public final
 * fields.
 */
package app.ui;

/** A live category row: its title, how many channels it lists, and its id ("*", "fav", "recent" or a category id). */
public final class CategoryItem {
    public final String title;
    public final int count;
    public final String id;

    public CategoryItem(String title, int count, String id) {
        this.title = title;
        this.count = count;
        this.id = id;
    }
}
