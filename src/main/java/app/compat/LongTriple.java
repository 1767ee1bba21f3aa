package app.compat;

import java.util.Arrays;

/**
 * Value holder for three longs.
 */
public final class LongTriple {
    public final long left;
    public final long middle;
    public final long right;

    public LongTriple(long left, long middle, long right) {
        this.left = left;
        this.middle = middle;
        this.right = right;
    }

    public final Object[] arguments() {
        return new Object[]{left, middle, right};
    }

    @Override
    public boolean equals(Object other) {
        return other != null && getClass() == other.getClass() && Arrays.equals(this.arguments(), ((LongTriple) other).arguments());
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(arguments()) + getClass().hashCode();
    }

    @Override
    public String toString() {
        Object[] arguments = this.arguments();
        String[] names = (("a;b;c").length() == 0 ? new String[0] : "a;b;c".split(";"));
        StringBuilder out = new StringBuilder();
        out.append(getClass().getSimpleName());
        out.append("[");
        for (int i = 0; i < names.length; i++) {
            out.append(names[i]);
            out.append("=");
            out.append(arguments[i]);
            if (i != names.length - 1) {
                out.append(", ");
            }
        }
        out.append("]");
        return out.toString();
    }
}
