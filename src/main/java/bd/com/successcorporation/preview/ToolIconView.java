/*
 * Draws one of several small vector icons by scaling the canvas to a fixed 76x44 coordinate space
 * and branching on the type given at construction. Each branch builds its icon from shared helpers
 * (document badges, photos, video frames and a centre arrow) plus inline shapes. A single Paint is
 * reused by every helper, so each drawing step sets the color, style or shader it needs first.
 * Settings such as text alignment and typeface carry over between calls.
 */
package bd.com.successcorporation.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/** Vector tool icon (crisp at any size), drawn on a 76x44 grid and chosen by type. */
public final class ToolIconView extends View {
  /**
   * Selects the branch taken in onDraw and cannot change, so showing a different icon needs a new
   * instance.
   */
  private final int type;
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public ToolIconView(Context context, int type) {
    super(context);
    this.type = type;
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  @Override protected void onDraw(Canvas c) {
    c.save();
    // Non-uniform scale maps grid units to pixels: a 152x88 view gives a factor of 2 on each axis,
    // so grid x 48 lands at pixel 96. A view with a different aspect ratio stretches the icon.
    c.scale(getWidth() / 76f, getHeight() / 44f);
    p.setStyle(Paint.Style.FILL);
    if (type == 0 || type == 1) {
      file(c, 5f, "PDF", 0xFFDD4242);
      arrow(c);
      file(c, 48f, "PDF", 0xFFDD4242);
      // Type 1 adds two crossing strokes over the arrow area, between the two badges.
      if (type == 1) { p.setColor(0xFF227AC4); p.setStrokeWidth(3f); c.drawLine(32f, 8f, 45f, 35f, p); c.drawLine(45f, 8f, 32f, 35f, p); }
    } else if (type == 2) {
      file(c, 27f, "PDF", 0xFFDD4242);
      p.setColor(0xFF56717A); c.drawRoundRect(8, 2, 66, 8, 2, 2, p);
      c.drawRoundRect(8, 37, 66, 43, 2, 2, p);
      p.setColor(0xFF9BABB2); c.drawRect(12, 6, 17, 38, p);
      p.setColor(0xFF51B94B); c.drawCircle(60, 31, 10, p);
      // The text is centred at x 60, matching the circle's centre, because file() above left the
      // Paint's alignment at CENTER.
      p.setColor(0xFFFFFFFF); p.setTextSize(13); c.drawText("%", 60, 35, p);
    } else if (type == 3 || type == 6) {
      if (type == 3) { photo(c, 1); arrow(c); file(c, 48, "PDF", 0xFFDD4242); }
      else { file(c, 1, "PDF", 0xFFDD4242); arrow(c); photo(c, 48); }
    } else if (type == 4 || type == 5 || type == 9) {
      // Type 4 shows JPG to PNG, type 5 shows PNG to JPG and type 9 shows WEBP to JPG. Type 4's
      // badge colors are the reverse of those used by types 5 and 9.
      file(c, 1, type == 4 ? "JPG" : type == 5 ? "PNG" : "WEBP", type == 4 ? 0xFFEDA62F : 0xFF287FCE);
      arrow(c);
      file(c, 48, type == 4 ? "PNG" : "JPG", type == 4 ? 0xFF287FCE : 0xFFEDA62F);
    } else if (type == 7) {
      video(c, 1); arrow(c);
      p.setColor(0xFF3488DD); c.drawRect(50, 16, 57, 29, p);
      Path s = new Path(); s.moveTo(56, 16); s.lineTo(66, 8); s.lineTo(66, 37); s.lineTo(56, 29); s.close(); c.drawPath(s, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); c.drawArc(60, 8, 76, 37, -60, 120, false, p); p.setStyle(Paint.Style.FILL);
    } else if (type == 8) {
      video(c, 9);
      p.setColor(0xFF31C36F);
      Path up = new Path(); up.moveTo(45, 4); up.lineTo(58, 4); up.lineTo(58, 24); up.lineTo(68, 24); up.lineTo(51, 41); up.lineTo(35, 24); up.lineTo(45, 24); up.close(); c.drawPath(up, p);
    } else if (type == 10) {
      file(c, 13, "META", 0xFFBA526C);
      // Rotating by -30 degrees about (52,26) tilts only this shape, because restore() removes the
      // rotation before any later drawing.
      p.setColor(0xFF55A1E6); c.save(); c.rotate(-30, 52, 26);
      c.drawRoundRect(40, 18, 66, 35, 3, 3, p); p.setColor(0xFFF2C1B9); c.drawRect(40, 18, 50, 35, p); c.restore();
    } else {
      // Draws a checkerboard of 6x4 cells, each 8 wide and 9 tall, spanning x 14 to 62 and y 4 to
      // 40. A cell gets the first tint when its column plus row is even, for example (0,0) and
      // (1,1).
      for (int x = 0; x < 6; x++) for (int y = 0; y < 4; y++) { p.setColor(((x + y) % 2 == 0) ? 0xFFD1DFDC : 0xFFFFFFFF); c.drawRect(14 + x * 8, 4 + y * 9, 22 + x * 8, 13 + y * 9, p); }
      p.setColor(0xFF208A56); Path cam = new Path(); cam.moveTo(25, 9); cam.lineTo(35, 5); cam.lineTo(43, 5); cam.lineTo(53, 9); cam.lineTo(61, 20); cam.lineTo(51, 24); cam.lineTo(49, 37); cam.lineTo(27, 37); cam.lineTo(26, 24); cam.lineTo(17, 20); cam.close(); c.drawPath(cam, p);
    }
    // Undoes the scale so any later drawing on the same canvas uses its original coordinates.
    c.restore();
  }
  private void file(Canvas c, float x, String ext, int color) {
    // The gradient shader overrides the Paint color, so it is cleared right after the body is
    // drawn; otherwise later fills would reuse it.
    p.setShader(new LinearGradient(x, 4, x + 25, 39, new int[]{0xFFFFFFFF, 0xFFCEDDE1}, null, Shader.TileMode.CLAMP));
    p.setStyle(Paint.Style.FILL); c.drawRoundRect(x, 3, x + 26, 39, 3, 3, p); p.setShader(null);
    p.setColor(0xFFA5B8BD); Path fold = new Path(); fold.moveTo(x + 18, 3); fold.lineTo(x + 26, 11); fold.lineTo(x + 18, 11); fold.close(); c.drawPath(fold, p);
    p.setColor(color); c.drawRoundRect(x - 2, 18, x + 28, 31, 2, 2, p);
    // Labels longer than three characters, such as WEBP or META, drop to size 8 to fit the 30-unit
    // band. The bold typeface and centre alignment stay set on the Paint afterwards.
    p.setColor(0xFFFFFFFF); p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(ext.length() > 3 ? 8 : 10); c.drawText(ext, x + 13f, 28f, p);
  }
  private void photo(Canvas c, float x) {
    p.setColor(0xFFE6F3F8); c.drawRoundRect(x, 6, x + 27, 36, 3, 3, p);
    p.setColor(0xFF5DB9EF); c.drawRect(x + 3, 9, x + 24, 33, p);
    p.setColor(0xFFFFD34E); c.drawCircle(x + 19, 15, 4, p);
    p.setColor(0xFF39A863); Path hills = new Path(); hills.moveTo(x + 3, 32); hills.lineTo(x + 11, 20); hills.lineTo(x + 17, 27); hills.lineTo(x + 21, 22); hills.lineTo(x + 24, 32); hills.close(); c.drawPath(hills, p);
  }
  private void video(Canvas c, float x) { p.setColor(0xFF293B47); c.drawRoundRect(x, 6, x + 29, 36, 3, 3, p); p.setColor(0xFFE34865); c.drawRect(x + 2, 11, x + 27, 31, p); p.setColor(0xFFFFFFFF); Path tri = new Path(); tri.moveTo(x + 11, 15); tri.lineTo(x + 21, 21); tri.lineTo(x + 11, 27); tri.close(); c.drawPath(tri, p); for (int i = 0; i < 4; i++) { float sx = x + 3 + i * 6; c.drawRect(sx, 7, x + 6 + i * 6, 10, p); c.drawRect(sx, 32, x + 6 + i * 6, 35, p); } }
  /**
   * The arrow sits at a fixed x of 29 to 47, ending just before a right-hand item placed at x 48.
   */
  private void arrow(Canvas c) { p.setColor(0xFF18BC7A); Path a = new Path(); a.moveTo(29, 19); a.lineTo(39, 19); a.lineTo(39, 15); a.lineTo(47, 23); a.lineTo(39, 31); a.lineTo(39, 27); a.lineTo(29, 27); a.close(); c.drawPath(a, p); }
}
