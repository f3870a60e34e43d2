/*
 * Drives the real activity end to end under Robolectric through the Launch helpers, with a fresh
 * engine for each test. A one-time setup makes two short clips with ffmpeg, one with sound and one
 * without, and serves them and some HTML pages from a temporary folder over local HTTP and over
 * the HTTPS release server. The tests cover refused and failed links, downloads saved to
 * Downloads, cancel, preview requests with a range, video to audio, and the engine release check.
 * They share the folder, so a test that adds files deletes them before it ends.
 */
package bd.com.successcorporation.preview;

import static bd.com.successcorporation.preview.Launch.await;
import static bd.com.successcorporation.preview.Launch.click;
import static bd.com.successcorporation.preview.Launch.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Static so that the folder, the servers and the clip bytes are made once and reused across
   * tests.
   */
  private static File site;
  private static String http;
  private static byte[] clip;

  /**
   * Makes a clip with sound and one without and serves them over HTTP; the release server stand-in
   * serves the same folder as https://packages.example/, a page that plays the clip among it.
   */
  @Before public void serve() throws Exception {
    // @Before runs before each test, but once site is set, the rest of the setup is skipped.
    if (site != null) return;
    site = Files.createTempDirectory("site").toFile();
    // This clip also gets a sine audio input, while the silent clip has none, which later makes
    // its conversion fail.
    ffmpeg("clip.mp4", "-f", "lavfi", "-i", "sine");
    ffmpeg("silent.mp4");
    clip = Files.readAllBytes(new File(site, "clip.mp4").toPath());
    // Port 0 lets the system pick a free port, which is read back for the address below.
    HttpServer plain = ReleaseServer.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), site);
    plain.start();
    http = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
    // The HTTPS server uses the keystore in target and, with no fourth argument, binds port 443.
    ReleaseServer.main(new String[] {site.getPath(), "target/server.p12", "changeit"});
    // Two video elements give an inspection that finds two videos, which is saved as a zip.
    Files.writeString(new File(site, "two.html").toPath(), "<html><title>Two</title><video src=\"" + http + "clip.mp4\"></video><video src=\"" + http + "clip.mp4\"></video></html>");
    // The media address in the page is what the engine's preview plays, over HTTPS as media() takes.
    Files.writeString(new File(site, "page.html").toPath(), "<html><title>Page</title><video src=\"https://packages.example/clip.mp4\"></video></html>");
  }

  private static void ffmpeg(String name, String... audio) throws Exception {
    // One second of a 160x120 test pattern at 10 frames per second; the audio arguments are
    // inserted before the output options.
    List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10"));
    command.addAll(Arrays.asList(audio));
    command.addAll(Arrays.asList("-t", "1", "-pix_fmt", "yuv420p", new File(site, name).getPath()));
    // An exit code other than 0 fails the setup, and inheritIO lets ffmpeg's errors show.
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  @Test public void findShowsTheEnginesRefusalOrItsFailure() throws Exception {
    Engine engine = Launch.engine();
    MainActivity activity = Launch.open();
    click(activity, "Find video");
    // An empty field is refused before the engine takes a job.
    await(() -> text(activity).contains("Paste a video link starting with https://."));
    Launch.type(activity, "https://vimeo.com/12345");
    click(activity, "Find video");
    // The second link gets past normalize, so the outcome has to come from the job and depend on
    // the network, and either message below passes.
    await(() -> engine.status().optString("phase").equals("error") && text(activity).contains(engine.status().optString("message")));
    assertTrue(engine.status().toString(), Arrays.asList("Video not found. Try a public video post link.",
        "Could not connect to the source. Check your internet connection and try again.").contains(engine.status().optString("message")));
  }

  @Test public void aChoiceIsSavedToDownloadsOneFileAsItIsSeveralAsAZip() throws Exception {
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    List<ByteArrayOutputStream> saved = new ArrayList<>();
    Engine engine = Launch.engine();
    // Each row holds the address to open, the button to press and the text expected before the
    // press; the first expects title "clip" with the host as both author and platform.
    for (String[] job : new String[][] {{"clip.mp4", "Best", "clip\n127.0.0.1 · 127.0.0.1 · 1 video(s)"}, {"clip.mp4", "MP3", "Best"}, {"two.html", "Best", "2 video(s)"}}) {
      saved.add(new ByteArrayOutputStream());
      // Downloads ids 1, 2 and 3 match the order of the inserts, since saved.size() after the add
      // counts from 1.
      resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.size()), saved.get(saved.size() - 1));
      MainActivity activity = openOn(engine, job[0]);
      assertTrue(text(activity).contains(job[2]));
      click(activity, job[1]);
      await(() -> text(activity).contains("Download complete 100%"));
      assertEquals("saved", engine.status().optString("phase"));
    }
    assertArrayEquals(clip, saved.get(0).toByteArray());
    // The audio choice is named after the clip and starts with an ID3 tag.
    assertTrue(resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith("_clip.mp3"));
    assertEquals("ID3", new String(saved.get(1).toByteArray(), 0, 3));
    assertTrue(resolver.getInsertStatements().get(2).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith("_127.0.0.1_videos.zip"));
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.get(2).toByteArray()))) {
      // Zip entries take the host and page name with a running number, 1 then 2.
      assertEquals("127.0.0.1_two-1.mp4", zip.getNextEntry().getName());
      assertArrayEquals(clip, zip.readAllBytes());
      assertEquals("127.0.0.1_two-2.mp4", zip.getNextEntry().getName());
    }
  }

  @Test public void cancelEndsTheDownloadAndANewLinkFollows() throws Exception {
    Engine engine = Launch.engine();
    MainActivity activity = openOn(engine, "clip.mp4");
    click(activity, "Best");
    // Waiting until the job has left "preview" makes the cancel hit a running download.
    await(() -> !engine.status().optString("phase").equals("preview"));
    click(activity, "Cancel");
    await(() -> text(activity).contains("Download cancelled."));
    Launch.type(activity, "https://vimeo.com/12345");
    click(activity, "Find video");
    // The new link replaces the cancelled job, and its source shows it.
    await(() -> engine.current().optString("source").equals("https://vimeo.com/12345") && engine.status().optString("phase").equals("error"));
  }

  @Test public void previewRequestsGoToTheEngineWithTheirRange() throws Exception {
    MainActivity activity = openOn(Launch.engine(), "page.html");
    WebView web = Launch.views(activity, WebView.class).get(0);
    // page.html has a video, so the preview page holds a video element.
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<video src=\"video\""));
    WebResourceResponse whole = web.getWebViewClient().shouldInterceptRequest(web, request(MainActivity.VIDEO, null));
    assertArrayEquals(clip, whole.getData().readAllBytes());
    // The range 0-99 covers 100 bytes and is answered with 206.
    WebResourceResponse part = web.getWebViewClient().shouldInterceptRequest(web, request(MainActivity.VIDEO, "bytes=0-99"));
    assertEquals(206, part.getStatusCode());
    assertArrayEquals(Arrays.copyOf(clip, 100), part.getData().readAllBytes());
    // An address other than the two fixed ones is not intercepted.
    assertNull(web.getWebViewClient().shouldInterceptRequest(web, request("https://other.example/video", null)));
  }

  @Test public void videoToAudioSavesTheMp3OrShowsTheFailure() throws Exception {
    Launch.engine();
    MainActivity activity = Launch.open();
    File mp3 = new File(site, "out.mp3");
    convert(activity, "clip.mp4", mp3);
    await(() -> text(activity).contains("Audio saved."));
    assertTrue(mp3.length() > 0);
    convert(activity, "silent.mp4", new File(site, "silent.mp3"));
    // With no audio stream in the clip, the conversion fails and the user message is shown.
    await(() -> text(activity).contains("Could not complete the task. Check your connection and available storage."));
  }

  @Test public void aMatchingReleaseReplacesTheEngineAndAMismatchKeepsIt() throws Exception {
    // installed is where the engine zip lands under the no-backup files folder.
    File folder = new File(site, "flow-downloader"), installed = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "engine-v1/engine.zip");
    folder.mkdirs();
    byte[] release = engineZip("release 2"), other = engineZip("release 3");
    // A manifest whose digest matches the zip gets installed when a fresh engine is made.
    publish(release, MessageDigest.getInstance("SHA-256").digest(release));
    openOn(Launch.engine(), "clip.mp4");
    assertArrayEquals(release, Files.readAllBytes(installed.toPath()));
    // The digest of an empty array can't match this zip, so the earlier release stays installed.
    publish(other, MessageDigest.getInstance("SHA-256").digest(new byte[0]));
    openOn(Launch.engine(), "clip.mp4");
    assertArrayEquals(release, Files.readAllBytes(installed.toPath()));
    // The release files are removed so that other tests using the shared folder find no release.
    for (File file : folder.listFiles()) file.delete();
  }

  /** The engine stand-in with one harmless extra entry, stored so that it passes the 1000-byte floor. */
  private static byte[] engineZip(String note) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.setLevel(0);
      zip.putNextEntry(new ZipEntry("__main__.py"));
      // The stub engine script is read from a path relative to the working folder, so these tests
      // run from the project root.
      zip.write(Files.readAllBytes(new File("stubs/engine/__main__.py").toPath()));
      zip.putNextEntry(new ZipEntry("RELEASE"));
      zip.write(note.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static void publish(byte[] zip, byte[] sha256) throws Exception {
    Files.write(new File(site, "flow-downloader/engine.zip").toPath(), zip);
    // The manifest records schema version 1, the hex SHA-256 of the zip and its size in bytes.
    Files.writeString(new File(site, "flow-downloader/engine-release.json").toPath(),
        Engine.json("schemaVersion", 1, "sha256", HexFormat.of().formatHex(sha256), "sizeBytes", zip.length).toString());
  }

  /** Opens the start on the engine's job prepared and inspected on a local address. */
  private static MainActivity openOn(Engine engine, String address) throws Exception {
    // The job is prepared and inspected before the activity opens, so its startup show renders it.
    engine.prepare(http + address);
    engine.inspect();
    MainActivity activity = Launch.open();
    // "Best" appears only once show() has found a video.
    await(() -> text(activity).contains("Best"));
    return activity;
  }

  private static void convert(MainActivity activity, String video, File destination) {
    click(activity, "Convert to MP3");
    ShadowActivity shadow = shadowOf(activity);
    Intent open = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    // The result reaches onActivityResult, which opens the create picker next.
    shadow.receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(site, video))));
    Intent create = shadow.getNextStartedActivityForResult().intent;
    // MP3 asks for audio/mpeg.
    assertEquals("audio/mpeg", create.getType());
    shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
  }

  private static WebResourceRequest request(String url, String range) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      // With no range, the map has no Range key, so the client passes null to the engine.
      @Override public Map<String, String> getRequestHeaders() { return range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range); }
    };
  }
}
