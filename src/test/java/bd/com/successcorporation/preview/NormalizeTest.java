/*
 * Checks Engine.normalize, the link check that find() runs before the engine takes a job. Accepted
 * links come back in one canonical form: video-site variants become the watch link and other hosts
 * lose only the fragment. Refused links throw, and the test pins the exact message that the screen
 * shows for each kind of refusal.
 */
package bd.com.successcorporation.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NormalizeTest {
  @Test public void youTubeFormsBecomeTheWatchLinkAndOtherHostsLoseOnlyTheFragment() throws Exception {
    String watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
    // Surrounding spaces, the mobile host and the extra parameter are dropped.
    assertEquals(watch, Engine.normalize(" https://m.youtube.com/watch?v=dQw4w9WgXcQ&t=4 "));
    assertEquals(watch, Engine.normalize("https://youtu.be/dQw4w9WgXcQ?si=x"));
    assertEquals(watch, Engine.normalize("https://www.youtube.com/shorts/dQw4w9WgXcQ/"));
    // The query stays and only the fragment goes.
    assertEquals("https://vimeo.com/12345?share=copy", Engine.normalize("https://vimeo.com/12345?share=copy#t=10"));
  }

  @Test public void refusesWithTheEnginesOwnMessage() {
    refused("http://vimeo.com/12345", "Paste a video link starting with https://.");
    // An explicit port is refused with the same message as plain http.
    refused("https://vimeo.com:443/12345", "Paste a video link starting with https://.");
    refused("https://video.example/12345", "Paste a public video or post link from a supported platform.");
    refused("https://www.instagram.com/", "Use a specific video or post link instead of a profile.");
    refused("https://www.tiktok.com/@someone", "Paste a TikTok video link.");
    refused("https://www.youtube.com/watch?v=short", "Paste a YouTube video or Shorts link.");
  }

  private static void refused(String link, String message) {
    // A link that isn't refused fails with the link as text; otherwise the message must match,
    // labelled by the link.
    try { Engine.normalize(link); fail(link); } catch (Exception e) { assertEquals(link, message, e.getMessage()); }
  }
}
