package bd.com.successcorporation.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: {@code mvn -B test -Dtest=Launch [-Dlink=URL]}
 * opens the start, finds the video of the link when one is given, and prints the screen. The
 * tests open the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    engine();
    MainActivity activity = open();
    String link = System.getProperty("link");
    if (link != null) {
      type(activity, link);
      String before = text(activity);
      click(activity, "Find video");
      await(() -> !text(activity).equals(before));
    }
    System.out.println(text(activity));
  }

  /** A fresh engine as the app makes it, with the native folder where an installer puts it. */
  static Engine engine() throws Exception {
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
    Field instance = Engine.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return Engine.get(RuntimeEnvironment.getApplication());
  }

  static MainActivity open() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Runs the UI thread's posted work until done holds; the engine works on its own threads. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
    }
  }

  static <T> List<T> views(Activity activity, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }

  static String text(Activity activity) {
    StringBuilder text = new StringBuilder();
    for (TextView view : views(activity, TextView.class)) text.append(view.getText()).append('\n');
    return text.toString();
  }

  static void type(Activity activity, String link) {
    views(activity, EditText.class).get(0).setText(link);
  }

  static void click(Activity activity, String label) {
    for (TextView view : views(activity, TextView.class)) if (label.contentEquals(view.getText())) { view.performClick(); return; }
    throw new AssertionError("No " + label + " on the screen:\n" + text(activity));
  }
}
