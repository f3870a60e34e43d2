/*
 * Checks UpdatePolicy's two rules without Android: valid on release data and newer on version
 * numbers.
 */
package bd.com.successcorporation.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final String PKG = "bd.com.successcorporation.preview", URL = UpdatePolicy.DOWNLOAD_URL;

  /**
   * The first call is the valid baseline, and each later call changes one argument: the first
   * number, the first package, the fourth argument, the size, the version string (two parts, or a
   * seven-digit third part) and the address.
   */
  @Test public void validHoldsForGoodDataAndFailsForEachBrokenRule() {
    assertTrue(UpdatePolicy.valid(1, PKG, PKG, 21, 5_000_000, "1.20.300", URL));
    assertFalse(UpdatePolicy.valid(2, PKG, PKG, 21, 5_000_000, "1.20.300", URL));
    assertFalse(UpdatePolicy.valid(1, "other.app", PKG, 21, 5_000_000, "1.20.300", URL));
    assertFalse(UpdatePolicy.valid(1, PKG, PKG, 0, 5_000_000, "1.20.300", URL));
    assertFalse(UpdatePolicy.valid(1, PKG, PKG, 21, Integer.MAX_VALUE, "1.20.300", URL));
    assertFalse(UpdatePolicy.valid(1, PKG, PKG, 21, 5_000_000, "1.20", URL));
    assertFalse(UpdatePolicy.valid(1, PKG, PKG, 21, 5_000_000, "1.20.3000000", URL));
    assertFalse(UpdatePolicy.valid(1, PKG, PKG, 21, 5_000_000, "1.20.300", "https://updates.example/other"));
  }

  @Test public void newerOnlyForAHigherVersionOverAPositiveInstalledOne() {
    assertTrue(UpdatePolicy.newer(10, 11));
    assertFalse(UpdatePolicy.newer(11, 11));
    // An installed version of 0 never counts as older, even against 11.
    assertFalse(UpdatePolicy.newer(0, 11));
  }
}
