/*
 * Checks that remote update metadata matches expected values and whether a reported version code
 * is newer than the installed one.
 */
package bd.com.successcorporation.preview;

/** Validation of remote version/download data. */
public final class UpdatePolicy {
  public static final String DOWNLOAD_URL = "https://updates.example/app-download";
  private UpdatePolicy() { }

  public static boolean valid(int schema, String pkg, String expectedPkg,
      long minApk, long expectedBytes, String version, String url) {
    // Every condition must hold: schema exactly 1, a matching package, positive sizes with
    // expectedBytes below Integer.MAX_VALUE, and the URL equal to DOWNLOAD_URL. The version must
    // be three dot-separated groups of 1 to 6 digits, so 1.2.3 passes and 1.2 fails.
    return schema == 1
        && pkg != null && pkg.equals(expectedPkg)
        && minApk > 0 && expectedBytes > 0 && expectedBytes < Integer.MAX_VALUE
        && version != null && version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
        && DOWNLOAD_URL.equals(url);
  }
  /**
   * An installed code of 0 or less returns false. Installed 5 with latest 6 returns true, and
   * equal values return false.
   */
  public static boolean newer(long installed, long latest) { return installed > 0 && latest > installed; }
}
