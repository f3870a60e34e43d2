/*
 * Draws each icon type into a 152 by 88 bitmap and checks one pixel per type, so each type's
 * colours and its scaling from the 76 by 44 grid are pinned.
 */
package bd.com.successcorporation.preview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolIconViewTest {
  @Test public void eachTypeDrawsItsOwnColoursOnTheGridScaledToTheView() {
    // {type, x, y on the 76x44 grid, colour there}; the view is 152x88, so twice the grid.
    int[][] cases = {{0, 38, 22, 0xFF18BC7A}, {1, 38, 21, 0xFF227AC4}, {2, 53, 31, 0xFF51B94B}, {3, 10, 12, 0xFF5DB9EF},
        {4, 3, 19, 0xFFEDA62F}, {5, 3, 19, 0xFF287FCE}, {6, 57, 12, 0xFF5DB9EF}, {7, 53, 22, 0xFF3488DD},
        {8, 51, 14, 0xFF31C36F}, {9, 3, 19, 0xFF287FCE}, {10, 58, 26, 0xFF55A1E6}, {11, 38, 26, 0xFF208A56}};
    for (int[] c : cases) {
      ToolIconView view = new ToolIconView(RuntimeEnvironment.getApplication(), c[0]);
      view.layout(0, 0, 152, 88);
      Bitmap bitmap = Bitmap.createBitmap(152, 88, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      // A grid point doubles into pixels, for example (38, 22) becomes (76, 44); colours are
      // compared as hex strings so that a failure reads plainly.
      assertEquals("type " + c[0], Integer.toHexString(c[3]), Integer.toHexString(bitmap.getPixel(c[1] * 2, c[2] * 2)));
    }
  }
}
