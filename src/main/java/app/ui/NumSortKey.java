package app.ui;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

/** Sort key from the "num" field; missing or non-positive values sort last. */
public final  class  NumSortKey implements ToIntFunction<JSONObject> {
   
    @Override
    public int applyAsInt(JSONObject o) {
        int n = o.optInt("num", 0);
        // Examples: num 7 gives 7, while num 0, num -3 or no num all give Integer.MAX_VALUE and
        // tie.
        return n > 0 ? n : Integer.MAX_VALUE;
    }
}
