// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.codec;

/**
 * Single method scoring an object as an int.
 */
public interface Scorer {
    int score(Object o);
}
