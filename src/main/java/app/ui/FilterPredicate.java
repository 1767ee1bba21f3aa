/*
 * Tests a value against an argument, with the comparison chosen by kind. Kinds 0 to 4 all test
 * whether a String starts with the String argument. Kind 5 matches an Account by id, and any other
 * kind compares an IptvRepository's url with a Track's url.
 */
package app.ui;

import java.util.function.Predicate;

import app.media.IptvRepository;
import app.media.Track;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object argument;

    public FilterPredicate(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public boolean test(Object value) {
        // Each branch casts both value and argument, so a value of the wrong type for its kind
        // throws ClassCastException.
        switch (kind) {
            case 0:
                return ((String) value).startsWith((String) argument);
            case 1:
                return ((String) value).startsWith((String) argument);
            case 2:
                return ((String) value).startsWith((String) argument);
            case 3:
                return ((String) value).startsWith((String) argument);
            case 4:
                return ((String) value).startsWith((String) argument);
            case 5:
                return ((Account) value).id.equals((String) argument);
            default:
                return ((IptvRepository) value).url.equals(((Track) argument).url);
        }
    }
}
