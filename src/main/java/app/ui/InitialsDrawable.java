/*
 * Computes the initials once in the constructor and draws them centred over a gradient-filled
 * rounded rectangle that covers the bounds.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A rounded-square badge showing up to two initials of a name, filled with a
 * linear gradient between {@link app.ui.AppUi#focusColor} and {@link app.ui.AppUi#iconColor}.
 */
public final class InitialsDrawable extends Drawable {
   public final String initials;
   public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

   @Override
   public void draw(Canvas canvas) {
      Rect bounds = this.getBounds();
      float centerX = bounds.exactCenterX();
      float centerY = bounds.exactCenterY();
      // Half the shorter side sets both the corner size and the text size; for example, bounds of
      // 100x80 give radius 40, corner 13.6 and text size 32.
      float radius = (float)Math.min(bounds.width(), bounds.height()) / 2.0F;
      Paint paint = this.fillPaint;
      // A new gradient is built on each draw so it follows the current bounds. The end colours get
      // alpha 136 and 102.
      LinearGradient gradient = new LinearGradient((float)bounds.left, (float)bounds.top, (float)bounds.right, (float)bounds.bottom, AppUi.withAlpha(AppUi.focusColor, 136), AppUi.withAlpha(AppUi.iconColor, 102), Shader.TileMode.CLAMP);
      paint.setShader(gradient);
      float corner = radius * 0.34F;
      canvas.drawRoundRect((float) bounds.left, (float) bounds.top, (float) bounds.right, (float) bounds.bottom, corner, corner, paint);
      paint = this.textPaint;
      paint.setTextSize(radius * 0.8F);
      float descent = paint.descent();
      // Moving the baseline by minus half of ascent plus descent centres the glyphs vertically.
      // Because ascent is negative, the baseline lands below centerY.
      canvas.drawText(this.initials, centerX, centerY - (descent + paint.ascent()) / 2.0F, paint);
   }

   @Override
   public int getOpacity() {
      return -3;
   }

   /**
    * Takes the uppercased first letter of each whitespace-separated word and stops after two; for
    * example, "alpha beta gamma" gives "AB". A blank name splits into one empty string, which is
    * skipped, so the result is "?".
    */
   public InitialsDrawable(String name) {
      StringBuilder builder = new StringBuilder();
      String[] split = name.trim().split("\\s+");
      int count = split.length;

      for(int index = 0; index < count; ++index) {
         String word = split[index];
         if (!word.isEmpty()) {
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (builder.length() == 2) {
               break;
            }
         }
      }

      String text;
      if (builder.length() == 0) {
         text = "?";
      } else {
         text = builder.toString();
      }

      this.initials = text;
      this.textPaint.setColor(AppUi.textColor);
      this.textPaint.setTextAlign(Paint.Align.CENTER);
      this.textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
   }

   /**
    * Alpha and colour filters are ignored, so the drawable always paints with its own colours.
    */
   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter filter) {
   }
}
