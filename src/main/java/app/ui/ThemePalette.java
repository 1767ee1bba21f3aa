/*
 * Immutable colour palettes for the app and the lookup of the one the user saved. Each palette
 * holds an id, a title, a description, eighteen colour ints, a surface alpha, a preview id and a
 * dark flag. The built-in set is a fixed array of fourteen entries. loadSelected reads the saved
 * id from PlaylistStore preferences on every call and returns the matching entry, so a newly saved
 * theme takes effect at the next call.
 */
package app.ui;

import android.content.Context;

public final class ThemePalette {

    /**
     * Key stored under the "theme" preference and matched by equals in loadSelected. Ids must be
     * unique, because with duplicates the first match in the array wins.
     */
    public final String id;
    public final String title;
    public final String description;
    /**
     * Only the first built-in theme passes true; every other entry passes false.
     */
    public final boolean dark;

    /**
     * This and the fifteen colour fields after it are stored exactly as passed; no colour is
     * derived from another here.
     */
    public final int backgroundColor;
    public final int surfaceColor;
    public final int surfaceVariantColor;
    public final int cardColor;
    public final int dividerColor;
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int accentColor;
    public final int accentStrongColor;
    public final int accentSoftColor;
    public final int focusColor;
    public final int selectedColor;
    public final int tintColor;
    public final int glowColor;
    public final int shadowColor;
    public final int strokeColor;
    /**
     * The first theme uses 0.7, terracotta uses 0.38, and every other built-in theme uses 0.78.
     */
    public final float surfaceAlpha;

    /**
     * Declared after surfaceAlpha, but passed before glowColor in the constructor.
     */
    public final int iconColor;
    public final int errorColor;

    public final int previewResId;

    /**
     * Parameter order differs from field order: iconColor and errorColor follow tintColor, and
     * dark comes last after previewResId. Array entries must follow this order, since a shifted
     * int still compiles and silently assigns the wrong colour.
     */
    public ThemePalette(
            String id, String title, String description,
            int backgroundColor, int surfaceColor, int surfaceVariantColor, int cardColor,
            int dividerColor, int primaryTextColor, int secondaryTextColor,
            int accentColor, int accentStrongColor, int accentSoftColor,
            int focusColor, int selectedColor, int tintColor,
            int iconColor, int errorColor,
            int glowColor, int shadowColor, int strokeColor, float surfaceAlpha,
            int previewResId, boolean dark) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.backgroundColor = backgroundColor;
        this.surfaceColor = surfaceColor;
        this.surfaceVariantColor = surfaceVariantColor;
        this.cardColor = cardColor;
        this.dividerColor = dividerColor;
        this.primaryTextColor = primaryTextColor;
        this.secondaryTextColor = secondaryTextColor;
        this.accentColor = accentColor;
        this.accentStrongColor = accentStrongColor;
        this.accentSoftColor = accentSoftColor;
        this.focusColor = focusColor;
        this.selectedColor = selectedColor;
        this.tintColor = tintColor;
        this.iconColor = iconColor;
        this.errorColor = errorColor;
        this.glowColor = glowColor;
        this.shadowColor = shadowColor;
        this.strokeColor = strokeColor;
        this.surfaceAlpha = surfaceAlpha;
        this.previewResId = previewResId;
        this.dark = dark;
    }

    /**
     * Looks up the palette for the saved id with a linear scan over themes.
     */
    public static ThemePalette loadSelected(Context context) {
        PlaylistStore settings = PlaylistStore.getInstance(context);
        // With no saved value the default is the first theme's id, which matches on the first pass
        // of the loop.
        String saved = settings.prefs.getString("theme", themes[0].id);
        for (int i = 0; i < themes.length; i++) {
            if (themes[i].id.equals(saved)) return themes[i];
        }
        // unknown ids fall back to the first theme
        return themes[0];
    }

    /**
     * Index 0 is both the default and the fallback in loadSelected, so reordering changes what new
     * and unknown settings show. Each entry's literals are laid out by line in constructor groups:
     * id, title and description, then four base colours. Next come divider and two text colours,
     * three accents, focus, selected and tint. Then icon and error, then glow, shadow, stroke and
     * alpha, and finally the preview id and the dark flag.
     */
    public static final ThemePalette[] themes = {
        new ThemePalette("liquid-glass", "Liquid Glass",
            "Frosted panels over living colour",
            -16315876, -15789005, -15065018, -14472616,
            -13616784, -12761210, -1,
            -3945242, -7563590, -5141249,
            -8616961, -10827526, -6629121,
            -10742, -13577896,
            -1, -47814, -38559, 0.7f,
            2131558413, true),
        new ThemePalette("cobalt", "Cobalt",
            "Near black and electric blue",
            -16381678, -16117986, -15854552, -15459274,
            -14800302, -14141594, -1117185,
            -6443314, -10192740, -5542913,
            -10781446, -12877066, -10443270,
            -278748, -13315175,
            -1117185, -307859, -38022, 0.78f,
            2131558408, false),
        new ThemePalette("azure-saturated", "Azure Saturated",
            "Deeper ocean and sky blue",
            -16771025, -16767686, -16765362, -16499613,
            -16296824, -15832158, -1378561,
            -7026967, -10775878, -9404929,
            -11183617, -14238465, -10499073,
            -16615, -15208544,
            -1378561, -307859, -38022, 0.78f,
            2131558405, false),
        new ThemePalette("azure", "Azure",
            "Ocean and sky blue",
            -16508885, -16374988, -16110524, -15713705,
            -15183497, -14588273, -1378561,
            -6306594, -9989970, -8286984,
            -10262799, -13058568, -8530948,
            -278748, -13315175,
            -1378561, -307859, -38022, 0.78f,
            2131558404, false),
        new ThemePalette("midnight", "Midnight",
            "Navy and cyan",
            -16184040, -15854555, -15459538, -14998464,
            -14340006, -13945001, -657412,
            -6576186, -10523762, -7643914,
            -10262799, -14494738, -10443270,
            -278748, -13315175,
            -657412, -307859, -38022, 0.78f,
            2131558403, false),
        new ThemePalette("bauhaus", "Bauhaus",
            "Azure and chartreuse on black",
            -15987701, -15527408, -15198443, -14606564,
            -13553878, -12435911, -592396,
            -4213338, -7569815, -2633116,
            -9197930, -15697464, -12743247,
            -1845321, -1845321,
            -460809, -307859, -38022, 0.78f,
            2131558406, false),
        new ThemePalette("bazaar", "Bazaar",
            "Mustard, blue and brick",
            -16250097, -15986665, -15723235, -15393496,
            -14668996, -14469289, -723466,
            -5852993, -9865332, -2868945,
            -2723532, -2512582, -2584521,
            -2512582, -1714246,
            -526344, -307859, -38022, 0.78f,
            2131558407, false),
        new ThemePalette("harvest", "Harvest",
            "Brown, green and gold",
            -15791608, -15331572, -14871792, -14214634,
            -12900575, -11652052, -592652,
            -4215642, -7572887, -13663433,
            -7298276, -867584, -3754996,
            -867584, -1779527,
            -460809, -307859, -38022, 0.78f,
            2131558411, false),
        new ThemePalette("lantern", "Lantern",
            "Teal, amber and coral",
            -16053493, -15658735, -15329770, -14737633,
            -13750738, -12763843, -592652,
            -4217178, -7575191, -673792,
            -8676038, -16743820, -13136294,
            -673792, -37023,
            -460809, -307859, -38022, 0.78f,
            2131558412, false),
        new ThemePalette("driftwood", "Driftwood",
            "Coral, slate and sand",
            -16119028, -15724269, -15460840, -14934495,
            -14012878, -13091517, -723466,
            -5852737, -9864820, -863922,
            -810668, -757670, -752041,
            -863922, -2045010,
            -526344, -307859, -38022, 0.78f,
            2131558409, false),
        new ThemePalette("emerald", "Emerald",
            "Charcoal and emerald",
            -16052204, -15722464, -15459034, -15063760,
            -14404542, -13745582, -1181967,
            -6310228, -10060684, -5796870,
            -10262799, -13773657, -13058568,
            -278748, -6561443,
            -1181967, -307859, -38022, 0.78f,
            2131558410, false),
        new ThemePalette("volt", "Volt",
            "Black and acid lime",
            -16118774, -15789554, -15460333, -14999270,
            -14208988, -13287377, -854034,
            -5654366, -9536152, -5011201,
            -8626945, -3342541, -11677471,
            -15360, -12723068,
            -854034, -307859, -38022, 0.78f,
            2131558416, false),
        new ThemePalette("orchid", "Orchid",
            "Plum and magenta",
            -15792360, -15332316, -14872528, -14281153,
            -13164452, -12113293, -462081,
            -4150568, -7901025, -10262799,
            -5745161, -1541639, -4160260,
            -278748, -11870592,
            -462081, -307859, -38022, 0.78f,
            2131558414, false),
        new ThemePalette("terracotta", "Terracotta",
            "Sand, clay and sage",
            -1976377, -2634823, -1318187, -1778997,
            -2766668, -4214889, -14410473,
            -10595772, -7701654, -7057620,
            -9150390, -14193820, -13142418,
            -7970270, -11770330,
            -1, -5756360, -6867414, 0.38f,
            2131558415, false),
    };
}
