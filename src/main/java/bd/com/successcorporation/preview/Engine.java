/*
 * Turns a pasted social-video link into a downloaded file, or a local video into an audio file, by
 * running a bundled Python engine and ffmpeg as child processes. The flow is normalize(), then
 * prepare(), then inspect(), then prepareDownload() and download(). inspect() stores the probed
 * metadata and preview format that download() and media() read later. Progress moves through one
 * shared JSON state object that callers poll with status() or current(), while the optional
 * listener is pushed every update. Every job works in its own cache folder, named by the work
 * field, which execute() uses as the child's working directory.
 */
package bd.com.successcorporation.preview;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.Os;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One shared instance per process holds a single job at a time, so most public methods check or
 * change the phase field in state before doing work.
 */
public final class Engine {
    /**
     * Called from update() with a user-facing message and a whole percent, or -1 when the percent
     * is unknown.
     */
    interface Listener { void progress(String message, int percent); }

    /**
     * Created lazily by get() and never replaced.
     */
    private static Engine instance;
    private final Context context;
    /**
     * base sits in the no-backup files dir and holds the extracted runtimes, engine.zip and
     * plugins; nativeDir is where the packaged .so files live.
     */
    private final File base, nativeDir;
    private boolean initialized;
    /**
     * Written by cancel() without the lock; execute(), copySaving() and the convertAudio() copy
     * loop read it between steps and stop.
     */
    private volatile boolean cancelled;
    /**
     * Non-null only while execute() has a child running; clear() and fail() keep the work folder
     * while it is set.
     */
    private volatile Process process;
    public String id;
    /**
     * Per-job data filled by prepare() and inspect(): info is the full probe JSON replayed by
     * download(), description is the summary shown to the user, and preview is the format streamed
     * by media().
     */
    private String source, platform; private File work; private JSONObject info, description, preview; private String thumbnail; private JSONObject thumbnailHeaders;
    public volatile Listener listener;
    /**
     * The phase is one of idle, finding, preview, downloading, processing, saving, saved or error;
     * it is replaced as a whole rather than edited in place.
     */
    private JSONObject state = json("phase", "idle");

    /**
     * The application context is kept so the singleton does not hold on to an activity.
     */
    private Engine(Context c) { context = c.getApplicationContext(); base = new File(context.getNoBackupFilesDir(), "engine-v1"); nativeDir = new File(context.getApplicationInfo().nativeLibraryDir); }
    public static synchronized Engine get(Context c) { if (instance == null) instance = new Engine(c); return instance; }
    /**
     * Takes alternating keys and values, e.g. json("phase","idle") gives {"phase":"idle"}. A
     * non-String key or an odd count of arguments fails inside the try, and the error is rethrown
     * as IllegalStateException.
     */
    public static JSONObject json(Object... v) { JSONObject r = new JSONObject(); try { for (int i = 0; i < v.length; i += 2) r.put((String) v[i], v[i+1]); } catch (Exception e) { throw new IllegalStateException(e); } return r; }

    /**
     * Returns the canonical link or throws an Exception whose message is shown to the user; null
     * or over 4096 characters is refused before parsing.
     */
    public static String normalize(String value) throws Exception {
        if (value == null || value.length() > 4096) throw new Exception("Paste a complete video link.");
        Uri u = Uri.parse(value.trim()); String h = u.getHost();
        // Only plain https with no user info and no explicit port gets through.
        if (!"https".equalsIgnoreCase(u.getScheme()) || h == null || u.getUserInfo() != null || u.getPort() != -1) throw new Exception("Paste a video link starting with https://.");
        h = h.toLowerCase(Locale.ROOT).replaceFirst("^(www|m|mobile|web|old)\\.", "");
        if (!new HashSet<>(Arrays.asList("youtube.com","youtu.be","music.youtube.com","youtube-nocookie.com","facebook.com","fb.watch","instagram.com","tiktok.com","vm.tiktok.com","vt.tiktok.com","threads.com","threads.net","x.com","twitter.com","vimeo.com","player.vimeo.com","dailymotion.com","dai.ly","reddit.com","redd.it","v.redd.it","pinterest.com","pin.it","bsky.app","twitch.tv","clips.twitch.tv","linkedin.com","snapchat.com")).contains(h)) throw new Exception("Paste a public video or post link from a supported platform.");
        // A bare host or "/" is refused, since those point at a home or profile page rather than a
        // post.
        if (u.getPath() == null || u.getPath().length() <= 1) throw new Exception("Use a specific video or post link instead of a profile.");
        if (h.equals("youtube.com") || h.equals("music.youtube.com") || h.equals("youtube-nocookie.com") || h.equals("youtu.be")) {
            String v = h.equals("youtu.be") ? u.getLastPathSegment() : u.getPath().equals("/watch") ? u.getQueryParameter("v") : u.getPath().matches("/(shorts|embed|live)/[A-Za-z0-9_-]{11}/?") ? u.getLastPathSegment() : null;
            if (v == null || !v.matches("[A-Za-z0-9_-]{11}")) throw new Exception("Paste a YouTube video or Shorts link.");
            return "https://www.youtube.com/watch?v=" + v;
        }
        // TikTok paths must be a user video, a share video or a short /t/ code.
        if (h.equals("tiktok.com") && !u.getPath().matches("/(@[^/]+/video/[0-9]+|share/video/[0-9]+|t/[A-Za-z0-9_-]+)/?")) throw new Exception("Paste a TikTok video link.");
        if (h.equals("instagram.com") && !u.getPath().matches("/(?:[^/]+/)?(?:reels?|p|tv)/[^/]+/?") && !u.getPath().startsWith("/share/")) throw new Exception("Paste an Instagram Reel or video post link.");
        if (h.equals("x.com") || h.equals("twitter.com")) { if (!u.getPath().contains("/status/")) throw new Exception("Paste an X / Twitter video post link."); }
        if (h.equals("threads.com") || h.equals("threads.net")) { if (!u.getPath().matches("/@[^/]+/post/[A-Za-z0-9_-]+/?")) throw new Exception("Paste a Threads video post link."); }
        // Other hosts keep their path and query and only lose the fragment.
        return u.buildUpon().fragment(null).build().toString();
    }

    /**
     * Returns the new job id that the caller passes to prepareDownload(). The host comes from a
     * normalized link, so it is expected to be present.
     */
    public synchronized String prepare(String input) throws Exception {
        String phase = state.optString("phase");
        // A link cannot be added while an earlier job is still active.
        if (Arrays.asList("finding","downloading","processing","saving").contains(phase)) throw new Exception("Wait for the current task before adding another link.");
        // Maps the host to a platform tag, e.g. vm.tiktok.com gives "tiktok", and vimeo.com stays
        // "vimeo.com". The tag prefixes output file names and switches on TikTok filtering.
        clear(); source = input; String h = Uri.parse(source).getHost(); platform = h.contains("tiktok")?"tiktok":h.contains("instagram")?"instagram":(h.contains("facebook")||h.contains("fb.watch"))?"facebook":h.contains("threads")?"threads":(h.contains("youtube")||h.contains("youtu.be"))?"youtube":(h.contains("twitter")||h.endsWith("x.com"))?"twitter":h.replace("www.", "");
        // Each job gets a fresh cache folder, so two jobs never share files; if the folder cannot
        // be created the job does not start.
        id = UUID.randomUUID().toString(); cancelled = false; work = new File(context.getCacheDir(), "download-" + id); if (!work.mkdirs()) throw new IOException("Could not create the temporary folder.");
        state = json("phase", "finding", "percent", JSONObject.NULL); return id;
    }
    /**
     * Same as status() plus the job id, the source link and, once inspected, the video summary.
     */
    public synchronized JSONObject current() { JSONObject r = status(); try { r.put("job_id", id); r.put("source", source); if (description != null) r.put("video", description); } catch (Exception ignored) {} return r; }
    /**
     * Returns a copy made by re-parsing the JSON text, so callers cannot change the live state.
     */
    public synchronized JSONObject status() { try { return new JSONObject(state.toString()); } catch (Exception ignored) { return json("phase", "error", "message", "Please try again."); } }
    /**
     * Accepts only the job that is sitting in the preview phase, and moves it back to "finding" so
     * the busy check in prepare() blocks new links.
     */
    public synchronized void prepareDownload(String jobId, String quality) throws Exception {
        if (!Objects.equals(id, jobId) || !state.optString("phase").equals("preview")) throw new Exception("Preview the video first.");
        // "best" and the three audio choices are always allowed; any other value must equal one of
        // the heights that inspect() listed, e.g. "720" when qualities holds 720.
        if (!"best".equals(quality) && !Arrays.asList("audio-mp3","audio-m4a","audio-wav").contains(quality)) {
            JSONArray q = description.getJSONArray("qualities"); boolean allowed = false;
            for (int i = 0; i < q.length(); i++) if (quality.equals(String.valueOf(q.getInt(i)))) allowed = true;
            if (!allowed) throw new Exception("The selected format is unavailable.");
        }
        state = json("phase", "finding", "percent", JSONObject.NULL); cancelled = false;
    }
    /**
     * Runs without the lock so it can interrupt a running job; destroying the child makes
     * execute() see the flag and throw "Download cancelled.".
     */
    public void cancel() { cancelled = true; Process p = process; if (p != null) p.destroy(); }
    /**
     * Does nothing while a child is running, so a live job's folder is never deleted under it.
     * Otherwise it drops the folder and the probe data and resets to idle.
     */
    public synchronized void clear() { if (process != null) return; if (work != null) removeTree(work); info = description = preview = null; thumbnail = null; state = json("phase", "idle"); }
    /**
     * The folder is kept while a child is still running.
     */
    public synchronized void fail(String message) { state = json("phase", "error", "percent", JSONObject.NULL, "message", message); if (work != null && process == null) removeTree(work); }
    /**
     * The listener is called while the lock is held, so a listener that calls back into
     * synchronized methods runs on the same thread.
     */
    private synchronized void update(JSONObject value, String message, int percent) { state = value; Listener l = listener; if (l != null) l.progress(message, percent); }

    /**
     * Runs once per instance; its setup steps are skipped on later calls once the initialized flag
     * is set.
     */
    private void initialize() throws Exception {
        // The ready marker records that both runtime archives were extracted.
        if (initialized) return; base.mkdirs(); File py = new File(base, "python"), ff = new File(base, "ffmpeg"), ready = new File(base, "ready");
        // The marker is created only after both archives unpack, so an interrupted first run
        // extracts again next time.
        if (!ready.isFile()) { unzip(new FileInputStream(new File(nativeDir, "libpython.zip.so")), py, "python"); unzip(new FileInputStream(new File(nativeDir, "libffmpeg.zip.so")), ff, "ffmpeg"); ready.createNewFile(); }
        // The bundled engine is copied only when none is present, so a newer downloaded one is not
        // overwritten by the asset.
        if (!new File(base, "engine.zip").isFile()) copyAsset("engine.zip", new File(base, "engine.zip"));
        refreshWebEngine();
        // The plugin file is copied from assets on each first call, so it always matches the app's
        // bundled copy.
        copyAsset("plugins/threads_public/yt_dlp_plugins/extractor/threads.py", new File(base, "plugins/threads_public/yt_dlp_plugins/extractor/threads.py")); initialized = true;
    }

    // Replaces engine.zip with the published release when its size and SHA-256 check out; any failure keeps the current one.
    private void refreshWebEngine() {
        // The temporary file is deleted in finally; after a successful rename nothing is left
        // under that name.
        File archive = new File(base, "engine.zip"), temporary = new File(base, "engine-update.tmp");
        try {
            byte[] releaseBytes = webPackage("engine-release.json", 8 * 1024);
            JSONObject release = new JSONObject(new String(releaseBytes, "UTF-8"));
            String expected = release.getString("sha256"); int size = release.getInt("sizeBytes");
            // The release file must be schema 1, name a 64-digit lowercase hex digest, and give a
            // size from 1000 bytes to 20 MB; otherwise nothing changes.
            if (release.optInt("schemaVersion") != 1 || !expected.matches("[a-f0-9]{64}") || size < 1000 || size > 20 * 1024 * 1024) return;
            // The download is skipped when the current archive already has the same size and
            // digest.
            if (archive.isFile() && archive.length() == size && expected.equals(digest(archive))) return;
            byte[] payload = webPackage("engine.zip", 20 * 1024 * 1024);
            if (payload.length != size) return;
            try (OutputStream output = new FileOutputStream(temporary)) { output.write(payload); }
            if (!expected.equals(digest(temporary))) return;
            // The archive must open as a zip with a top-level __main__.py, the entry the
            // interpreter runs.
            try (ZipFile zip = new ZipFile(temporary)) { if (zip.getEntry("__main__.py") == null) throw new IOException("Invalid engine"); }
            if (!temporary.renameTo(archive)) throw new IOException("Engine update failed");
        } catch (Exception ignored) { } finally { temporary.delete(); }
    }
    /**
     * Downloads a package file into memory and throws if the status is not 200 or the body grows
     * past limit bytes.
     */
    private byte[] webPackage(String name, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://packages.example/flow-downloader/" + name).openConnection();
        // Redirects are not followed, so any 3xx reply fails the 200 check.
        c.setConnectTimeout(5000); c.setReadTimeout(10000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Package unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            // The size is checked after each chunk, so reading stops as soon as the limit is
            // passed instead of after the whole body.
            try (InputStream input = c.getInputStream()) { for (int read; (read = input.read(buffer)) != -1;) { output.write(buffer, 0, read); if (output.size() > limit) throw new IOException("Package too large"); } }
            return output.toByteArray();
        } finally { c.disconnect(); }
    }
    /**
     * Returns the lowercase hex SHA-256 of a file, the same form that refreshWebEngine() checks
     * against its pattern.
     */
    private String digest(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1;) md.update(buffer, 0, read); }
        StringBuilder result = new StringBuilder(); for (byte b : md.digest()) result.append(String.format(Locale.ROOT, "%02x", b & 255)); return result.toString();
    }
    /**
     * Parent folders are created first, since asset paths may be nested.
     */
    private void copyAsset(String assetPath, File file) throws Exception { file.getParentFile().mkdirs(); try (InputStream input = context.getAssets().open(assetPath); OutputStream output = new FileOutputStream(file)) { copy(input, output); } }
    // Entries listed in links.json for this ABI are not extracted but recreated as symlinks inside the output folder.
    private void unzip(InputStream stream, File output, String key) throws Exception {
        // links.json is keyed by ABI and then by archive name; when the device's main ABI is not
        // listed, the armeabi-v7a table is used.
        JSONObject links; try (InputStream linkStream = context.getAssets().open("links.json")) { ByteArrayOutputStream out = new ByteArrayOutputStream(); copy(linkStream, out); JSONObject all = new JSONObject(out.toString("UTF-8")); String abi = Build.SUPPORTED_ABIS[0]; if (!all.has(abi)) abi = "armeabi-v7a"; links = all.getJSONObject(abi).getJSONObject(key); }
        // The trailing separator stops a sibling folder such as "python2" from passing the prefix
        // check for "python".
        output.mkdirs(); String root = output.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(stream))) {
            // Each entry's canonical path must stay under the output folder, or extraction stops;
            // entries that will become symlinks are skipped.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) { File target = new File(output, e.getName()); if (!target.getCanonicalPath().startsWith(root)) throw new IOException("Invalid package entry"); if (links.has(e.getName())) { zip.closeEntry(); continue; } if (e.isDirectory()) target.mkdirs(); else { target.getParentFile().mkdirs(); try (OutputStream out = new FileOutputStream(target)) { copy(zip, out); } } zip.closeEntry(); }
        }
        // Link targets are resolved against the link's own folder and must stay under the output
        // folder. Existing files are removed first, because creating a symlink fails if the name
        // is taken.
        for (Iterator<String> keys = links.keys(); keys.hasNext();) { String name = keys.next(); File link = new File(output, name); String destination = links.getString(name); if (!new File(link.getParentFile(), destination).getCanonicalPath().startsWith(root)) throw new IOException("Invalid link"); link.getParentFile().mkdirs(); if (link.exists()) link.delete(); Os.symlink(destination, link.getAbsolutePath()); }
    }

    /**
     * Returns a new mutable list every time, so callers can append or insert arguments. The
     * interpreter is launched with engine.zip as the script, a plugin folder, ffmpeg, and a
     * QuickJS runtime from the native folder.
     */
    private List<String> arguments() {
        return new ArrayList<>(Arrays.asList(new File(nativeDir, "libpython.so").getAbsolutePath(), new File(base, "engine.zip").getAbsolutePath(), "--ignore-config", "--no-cache-dir", "--no-playlist", "--socket-timeout", "20", "--retries", "1", "--encoding", "utf-8", "--ffmpeg-location", new File(nativeDir, "libffmpeg.so").getAbsolutePath(), "--js-runtimes", "quickjs:" + new File(nativeDir, "libqjs.so").getAbsolutePath(), "--plugin-dirs", new File(base, "plugins").getAbsolutePath()));
    }
    // Lines starting with "SVP:" carry progress JSON when readProgress is set; other stderr output is kept for error messages.
    private String execute(List<String> args, boolean readProgress) throws Exception {
        if (cancelled) throw new Exception("Download cancelled.");
        // The environment points the child at the extracted Python home, the shared libraries of
        // both runtimes, and a CA bundle, and writes temporary files to the app cache.
        ProcessBuilder builder = new ProcessBuilder(args); builder.directory(work); Map<String, String> env = builder.environment(); env.put("PYTHONHOME", new File(base, "python/usr").getAbsolutePath()); env.put("LD_LIBRARY_PATH", new File(base, "python/usr/lib").getAbsolutePath() + ":" + new File(base, "ffmpeg/usr/lib").getAbsolutePath()); env.put("SSL_CERT_FILE", new File(base, "python/usr/etc/tls/cert.pem").getAbsolutePath()); env.put("TMPDIR", context.getCacheDir().getAbsolutePath()); env.put("PYTHONIOENCODING", "utf-8"); env.put("PYTHONDONTWRITEBYTECODE", "1");
        StringBuilder outputText = new StringBuilder(), diagnostics = new StringBuilder(); process = builder.start(); Process current = process;
        // stderr is drained on its own thread while stdout is read here, so neither pipe fills up
        // and blocks the child. Diagnostics stop growing once past 64K characters.
        Thread errors = new Thread(() -> { try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getErrorStream(), "UTF-8"))) { for (String line; (line = reader.readLine()) != null;) if (readProgress && line.startsWith("SVP:")) parseProgress(line.substring(4)); else if (diagnostics.length() < 65536) diagnostics.append(line).append('\n'); } catch (IOException ignored) {} });
        // finally destroys the child and clears process on every exit, so clear() and
        // convertAudio() can run afterwards.
        errors.start(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"))) { for (String line; (line = reader.readLine()) != null;) if (readProgress && line.startsWith("SVP:")) parseProgress(line.substring(4)); else outputText.append(line).append('\n'); int exit = current.waitFor(); errors.join(); if (cancelled) throw new Exception("Download cancelled."); if (exit != 0) throw new Exception(explain(diagnostics.toString())); return outputText.toString(); } finally { current.destroy(); process = null; }
    }
    /**
     * Bad JSON is ignored. When total is 0 the estimate is used and "estimated" is set, e.g.
     * downloaded 5000000 with estimate 20000000 gives 25 percent. With neither value the percent
     * is null, and the listener gets -1.
     */
    private void parseProgress(String payload) {
        try { JSONObject r = new JSONObject(payload); if ("processing".equals(r.optString("phase"))) { update(json("phase", "processing", "percent", JSONObject.NULL), "Preparing file…", -1); return; } long done = r.optLong("downloaded", 0), total = r.optLong("total", 0); boolean estimated = total <= 0; if (estimated) total = r.optLong("estimate", 0); double percent = total > 0 ? Math.min(100, done * 100.0 / total) : -1; update(json("phase", "downloading", "percent", percent < 0 ? JSONObject.NULL : percent, "downloaded", done, "total", total, "estimated", estimated, "speed", r.optDouble("speed", 0)), "Downloading…", percent < 0 ? -1 : (int) percent); } catch (Exception ignored) {}
    }

    /**
     * Probes the link without downloading, builds the user-facing summary and moves to the preview
     * phase. A playlist-style result is read from "entries"; a single video is wrapped as a
     * one-entry list.
     */
    public void inspect() throws Exception {
        initialize(); List<String> args = arguments(); args.addAll(Arrays.asList("--skip-download", "--dump-single-json", "--", source)); JSONObject info = new JSONObject(execute(args, false));
        JSONArray entries = info.optJSONArray("entries"); if (entries == null) entries = new JSONArray().put(info);
        JSONObject first = null, selectedPreview = null; Set<Integer> heights = null;
        for (int i = 0; i < entries.length(); i++) {
            // Stops at any live or DRM-flagged entry, even if other entries are fine.
            JSONObject entry = entries.optJSONObject(i); if (entry == null) continue; if (entry.optBoolean("is_live") || entry.optBoolean("has_drm")) throw new Exception("Live or protected videos cannot be downloaded.");
            // An entry without a formats list is treated as its own single format.
            JSONArray formats = entry.optJSONArray("formats"); if (formats == null) formats = new JSONArray().put(entry);
            Set<Integer> entryHeights = new HashSet<>(); boolean videoFound = false;
            for (int f = 0; f < formats.length(); f++) {
                // Audio-only, DRM and URL-less formats are skipped.
                JSONObject format = formats.optJSONObject(f); if (format == null || format.optString("vcodec").equals("none") || format.optBoolean("has_drm") || format.optString("url").isEmpty()) continue;
                // TikTok formats marked as download copies, watermarked or unplayable are skipped,
                // matching the filter download() passes to the engine.
                String note = format.optString("format_note").toLowerCase(Locale.ROOT); if (platform.equals("tiktok") && (format.optString("format_id").startsWith("download") || note.contains("watermark") || note.contains("unplayable"))) continue;
                int height = format.optInt("height", 0); if (height > 0) entryHeights.add(height); videoFound = true;
                // first is still null only while the first entry with video is scanned, so the
                // preview comes from that entry. It is the tallest mp4 with audio that is not HLS
                // and whose codec name does not contain "265".
                if (first == null && format.optString("ext").equals("mp4") && !format.optString("acodec").equals("none") && !format.optString("protocol").startsWith("m3u8") && !format.optString("vcodec").contains("265") && (selectedPreview == null || height > selectedPreview.optInt("height"))) selectedPreview = format;
            }
            // Heights are intersected across entries, so a listed quality exists in every video,
            // e.g. {1080,720} and {720,480} leave {720}.
            if (!videoFound) continue; if (first == null) first = entry; if (heights == null) heights = entryHeights; else heights.retainAll(entryHeights);
        }
        if (first == null) throw new Exception("No downloadable video was found in this post.");
        // Tallest first, e.g. [1080, 720, 480].
        List<Integer> qualities = new ArrayList<>(heights); Collections.sort(qualities, Collections.reverseOrder());
        JSONObject description = json("title", first.optString("title", "Video"), "author", first.optString("uploader", platform), "platform", platform, "qualities", new JSONArray(qualities), "count", entries.length(), "duration", first.opt("duration"), "thumbnail", !first.optString("thumbnail").isEmpty(), "preview", selectedPreview != null);
        // All probe results and the phase change are published under one lock, so readers never
        // see them half set.
        synchronized (this) { this.info = info; this.description = description; this.preview = selectedPreview; thumbnail = first.optString("thumbnail"); thumbnailHeaders = first.optJSONObject("http_headers"); state = json("phase", "preview", "percent", JSONObject.NULL, "video", description); }
    }

    /**
     * Needs inspect() first, since the saved probe JSON is replayed to the engine instead of
     * fetching the page again.
     */
    public void download(String quality) throws Exception {
        initialize(); File sourceFile = new File(work, "source.json"); try (Writer output = new OutputStreamWriter(new FileOutputStream(sourceFile), "UTF-8")) { output.write(info.toString()); }
        // For TikTok, every format choice carries filters that leave out watermarked and
        // unplayable formats.
        String watermark = platform.equals("tiktok") ? "[format_id!^=download][format_note!*=?watermark][format_note!*=?UNPLAYABLE]" : "";
        // "audio-mp3" gives "mp3" after the six-character prefix. Video jobs look for .mp4
        // outputs, and "best" adds no height filter.
        boolean audioOnly = Arrays.asList("audio-mp3", "audio-m4a", "audio-wav").contains(quality); String audioFormat = audioOnly ? quality.substring(6) : "mp4"; String height = quality.equals("best") || audioOnly ? "" : "[height=" + quality + "]";
        // Four fallbacks are tried in order. For "720" outside TikTok:
        // bestvideo[ext=mp4][height=720]+bestaudio[ext=m4a]/best[ext=mp4][height=720]/bestvideo[height=720]+bestaudio/best[height=720].
        String selector = "bestvideo[ext=mp4]" + height + watermark + "+bestaudio[ext=m4a]/best[ext=mp4]" + height + watermark + "/bestvideo" + height + watermark + "+bestaudio/best" + height + watermark;
        selector = audioOnly ? "bestaudio" + watermark + "/best" + watermark : selector;
        // The progress templates print SVP:-prefixed JSON that parseProgress() reads. The engine
        // prints each finished file path as JSON after a FILE: prefix.
        List<String> args = arguments(); args.addAll(Arrays.asList("--progress", "--newline", "--progress-delta", "0.4", "--progress-template", "download:SVP:{\"downloaded\":%(progress.downloaded_bytes|0)s,\"total\":%(progress.total_bytes|0)s,\"estimate\":%(progress.total_bytes_estimate|0)s,\"speed\":%(progress.speed|0)s}", "--progress-template", "postprocess:SVP:{\"phase\":\"processing\"}", "--match-filter", "!is_live", "--restrict-filenames", "--no-mtime", "--no-simulate", "--merge-output-format", "mp4", "--remux-video", "mp4", "--format", selector, "--paths", work.getAbsolutePath(), "--output", platform + "_%(id)s.%(ext)s", "--print", "after_move:FILE:%(filepath)j", "--load-info-json", sourceFile.getAbsolutePath()));
        // Each video-only option's value is removed before the option itself, so the index is
        // still right. Audio extraction options go in at index 2, after the interpreter and
        // engine.zip paths.
        if (audioOnly) { for (String option : Arrays.asList("--merge-output-format", "--remux-video")) { int position = args.indexOf(option); args.remove(position + 1); args.remove(position); } args.addAll(2, Arrays.asList("--extract-audio", "--audio-format", audioFormat, "--audio-quality", "0")); }
        // Only existing files with the expected extension, located directly in the job folder and
        // not already listed, are kept.
        String output = execute(args, true); List<File> files = new ArrayList<>(); for (String line : output.split("\n")) if (line.startsWith("FILE:")) { Object value = new JSONTokener(line.substring(5)).nextValue(); if (value instanceof String) { File file = new File((String) value); if (file.isFile() && file.getName().endsWith("." + audioFormat) && file.getCanonicalFile().getParentFile().equals(work.getCanonicalFile()) && !files.contains(file)) files.add(file); } }
        if (files.isEmpty()) throw new Exception("No media file was produced.");
        // A single file is saved as is; several outputs, e.g. from a multi-video post, are zipped
        // together first.
        if (cancelled) throw new Exception("Download cancelled."); File deliverable = files.get(0); if (files.size() > 1) { update(json("phase", "processing", "percent", JSONObject.NULL), "Preparing ZIP…", -1); deliverable = new File(work, platform + (audioOnly ? "_audio.zip" : "_videos.zip")); try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(deliverable))) { for (File file : files) { zip.putNextEntry(new ZipEntry(file.getName())); try (InputStream input = new FileInputStream(file)) { copy(input, zip); } zip.closeEntry(); } } }
        // The job folder is removed only after the copy to shared storage finishes.
        save(deliverable); removeTree(work); update(json("phase", "saved", "percent", 100), "Download complete", 100);
    }
    /**
     * The millisecond prefix keeps repeated saves of the same video from clashing by name. The
     * MIME type follows the extension and falls back to video/mp4.
     */
    private void save(File file) throws Exception {
        String name = System.currentTimeMillis() + "_" + file.getName(); String type = name.endsWith(".zip") ? "application/zip" : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".wav") ? "audio/wav" : "video/mp4"; long total = file.length();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the entry is inserted as pending, so other apps do not see
            // it until the copy has finished.
            ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, name); values.put(MediaStore.Downloads.MIME_TYPE, type); values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SocialVideo"); values.put(MediaStore.Downloads.IS_PENDING, 1); Uri destination = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); if (destination == null) throw new IOException("Could not save the file.");
            // A failed copy deletes the pending entry, so no half-written file stays behind.
            try { try (InputStream input = new FileInputStream(file); OutputStream output = context.getContentResolver().openOutputStream(destination)) { copySaving(input, output, total); } values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0); context.getContentResolver().update(destination, values, null, null); } catch (Exception error) { context.getContentResolver().delete(destination, null, null); throw error; }
        } else {
            // Older versions write straight into the public Downloads folder.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SocialVideo"); folder.mkdirs(); File target = new File(folder, name);
            try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(target)) { copySaving(input, output, total); } catch (Exception error) { target.delete(); throw error; }
            // Scanning makes the new file visible to gallery and media apps.
            MediaScannerConnection.scanFile(context, new String[] {target.getAbsolutePath()}, new String[] {type}, null);
        }
    }
    /**
     * A null stream, which openOutputStream may return, is refused. Progress is reported after
     * each 256 KB chunk, e.g. 262144 of 1048576 bytes gives 25 percent.
     */
    private void copySaving(InputStream input, OutputStream output, long total) throws Exception { if (output == null) throw new IOException("Could not save the file."); byte[] buffer = new byte[256 * 1024]; long copied = 0; for (int read; (read = input.read(buffer)) != -1;) { if (cancelled) throw new Exception("Download cancelled."); output.write(buffer, 0, read); copied += read; int percent = total > 0 ? (int) (copied * 100 / total) : 0; update(json("phase", "saving", "percent", percent), "Saving to your phone…", percent); } }

    /**
     * Streams the stored thumbnail or preview format for a WebView, passing a simple byte range on
     * and returning 200 or 206.
     */
    public WebResourceResponse media(boolean thumb, String range) throws Exception {
        JSONObject activePreview; JSONObject headers; String url;
        // The fields are read under the lock and the network work happens outside it. When the
        // preview format has no headers, the thumbnail's headers are used.
        synchronized (this) { activePreview = preview; headers = thumb ? thumbnailHeaders : activePreview == null ? null : activePreview.optJSONObject("http_headers"); if (headers == null) headers = thumbnailHeaders; url = thumb ? thumbnail : activePreview == null ? null : activePreview.optString("url"); }
        if (url == null || !url.startsWith("https://")) throw new IOException("Preview unavailable");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(20000); connection.setReadTimeout(25000); connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36");
        // The format's request headers are copied except Host, Cookie and Authorization.
        if (headers != null) for (Iterator<String> i = headers.keys(); i.hasNext();) { String key = i.next(); if (!key.equalsIgnoreCase("Host") && !key.equalsIgnoreCase("Cookie") && !key.equalsIgnoreCase("Authorization")) connection.setRequestProperty(key, headers.optString(key)); }
        // Only a single "bytes=start-end" range, with either end optional, is passed on.
        if (range != null && range.matches("bytes=[0-9]*-[0-9]*")) connection.setRequestProperty("Range", range);
        int code = connection.getResponseCode(); if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) { connection.disconnect(); throw new IOException("Preview unavailable"); }
        // Length and range headers are passed through so the WebView can seek; when no type comes
        // back, a default is picked from the kind of request.
        Map<String, String> responseHeaders = new HashMap<>(); for (String key : Arrays.asList("Content-Length", "Content-Range", "Accept-Ranges")) { String value = connection.getHeaderField(key); if (value != null) responseHeaders.put(key, value); } responseHeaders.put("Cache-Control", "no-store"); String type = connection.getContentType(); if (type == null) type = thumb ? "image/jpeg" : "video/mp4";
        // The connection is kept open until the WebView closes the stream, and closing the stream
        // then disconnects it.
        InputStream input = new FilterInputStream(connection.getInputStream()) { @Override public void close() throws IOException { try { super.close(); } finally { connection.disconnect(); } } };
        // Parameters after ";" such as a charset are dropped from the MIME type.
        return new WebResourceResponse(type.split(";")[0], null, code, code == HttpURLConnection.HTTP_PARTIAL ? "Partial Content" : "OK", responseHeaders, input);
    }

    /**
     * Sorts engine stderr into one of five messages by keyword; the first matching group wins, and
     * anything unmatched gets the "not found" text.
     */
    private static String explain(String text) { String l = text.toLowerCase(Locale.ROOT); if (l.contains("login") || l.contains("log in") || l.contains("private") || l.contains("403") || l.contains("429") || l.contains("blocked") || l.contains("not a bot") || l.contains("unavailable")) return "This video is unavailable. The source may require login or restrict this request."; if (l.contains("requested format")) return "The selected format is unavailable. Try Best available."; if (l.contains("timed out") || l.contains("network") || l.contains("certificate") || l.contains("resolve")) return "Could not connect to the source. Check your internet connection and try again."; if (l.contains("no space")) return "Not enough storage space on this phone."; return "Video not found. Try a public video post link."; }
    public static String userError(Exception error) { String message = error.getMessage(); if (message != null && message.matches("(?s).*[\\u0980-\\u09FF].*")) return message; return "Could not complete the task. Check your connection and available storage."; }
    private static void copy(InputStream input, OutputStream output) throws IOException { byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read); }
    /**
     * Deletes children first, because File.delete() only removes empty folders.
     */
    private static void removeTree(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) removeTree(child); file.delete(); }

    /**
     * A second job is refused while a child runs or a video task is busy. Work points at this
     * job's folder so execute() runs there. On every exit the folder is removed and state and work
     * return to what they were, so a found video can still be downloaded. The lock is held only
     * while they change, so status() answers during the copy and the ffmpeg run.
     */
    public void convertAudio(Uri videoUri, Uri destination, String requestedFormat) throws Exception {
        // Saved here so the finally block can restore the previous job.
        File jobDirectory, previousWork; JSONObject previousState;
        synchronized (this) {
            // Refused while a child runs or a video task is in one of its busy phases.
            if (process != null || Arrays.asList("finding","downloading","processing","saving").contains(state.optString("phase"))) throw new Exception("Finish or cancel the current video task first.");
            initialize();
            cancelled = false;
            jobDirectory = new File(context.getCacheDir(), "sc-audio-" + UUID.randomUUID());
            previousWork = work; previousState = state;
            jobDirectory.mkdirs(); work = jobDirectory;
            state = json("phase", "processing");
        }
        File sourceFile = new File(jobDirectory, "source-video");
        // Any format other than "mp3" produces m4a.
        String extension = "mp3".equals(requestedFormat) ? "mp3" : "m4a";
        File audioFile = new File(jobDirectory, "output." + extension);
        try {
            try (InputStream input = context.getContentResolver().openInputStream(videoUri);
                 OutputStream output = new FileOutputStream(sourceFile)) {
                if (input == null) throw new IOException("Could not open the video.");
                byte[] buffer = new byte[65536]; long copied = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Cancellation is checked before each chunk is written.
                    if (cancelled) throw new IOException("Conversion cancelled.");
                    copied += read;
                    // The running total is checked before each write, so the copy stops once it
                    // passes 1 GB.
                    if (copied > 1024L * 1024L * 1024L) throw new IOException("Choose a video under 1 GB.");
                    output.write(buffer, 0, read);
                }
            }
            // -vn drops video, and "0:a:0" takes the first audio stream; a file without one makes
            // ffmpeg exit non-zero, which execute() reports.
            List<String> command = Arrays.asList(
                    new File(nativeDir, "libffmpeg.so").getAbsolutePath(),
                    "-nostdin", "-y", "-i", sourceFile.getAbsolutePath(), "-vn",
                    "-map", "0:a:0", "-c:a", "mp3".equals(requestedFormat) ? "libmp3lame" : "aac",
                    "-b:a", "192k", audioFile.getAbsolutePath());
            // A copy is passed because Arrays.asList gives a fixed-size list.
            execute(new ArrayList<>(command), false);
            // An empty or missing output is treated as no usable audio.
            if (!audioFile.isFile() || audioFile.length() == 0) throw new IOException("This video has no usable audio track.");
            try (InputStream input = new FileInputStream(audioFile);
                 OutputStream output = context.getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException("Could not open the save location.");
                copy(input, output);
            }
        } finally {
            // The previous job's state and folder come back even after an error.
            synchronized (this) { state = previousState; removeTree(jobDirectory); work = previousWork; }
        }
    }
}
