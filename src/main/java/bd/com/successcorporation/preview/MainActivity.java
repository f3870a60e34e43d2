/*
 * Builds the whole screen in code (a link field, find and cancel buttons, status and detail text,
 * format buttons, a WebView preview and two conversion buttons) and drives one shared engine from
 * it. Every engine call runs on a new thread through background(), which then reads the engine's
 * current job and hands it to show() on the UI thread to rebuild the details, the format buttons
 * and the preview page. The preview page asks for two fixed addresses, and the WebView client
 * answers them from engine.media. Video to audio runs as two document pickers in a row, the open
 * picker then the create picker, before the conversion starts.
 */
package bd.com.successcorporation.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start: the video download and video to audio tools, built in code over the one engine. */
public final class MainActivity extends Activity implements Engine.Listener {
    // The preview page asks for these two addresses, and the WebView client hands them to the engine.
    static final String PREVIEW_BASE = "https://preview.invalid/", THUMBNAIL = PREVIEW_BASE + "thumbnail", VIDEO = PREVIEW_BASE + "video";
    /**
     * Request codes that tell onActivityResult which of the two pickers has returned.
     */
    private static final int PICK_VIDEO = 1, PICK_DESTINATION = 2;
    private Engine engine;
    private EditText link;
    private TextView status, details;
    private LinearLayout choices;
    private WebView preview;
    /**
     * jobId is the job last shown and is set by show(); audioFormat is set by pickVideo and read
     * again once both pickers have returned.
     */
    private String jobId, audioFormat;
    /**
     * The source picked in the first picker, held until the destination picker returns.
     */
    private Uri video;

    /**
     * Like Runnable but allowed to throw, so that attempt() can turn any failure into engine.fail.
     */
    interface Step { void run() throws Exception; }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Registering as the listener lets the engine's progress reach progress() below; an
        // activity created later sets itself as the listener in place of this one.
        engine = Engine.get(this); engine.listener = this;
        LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL);
        tool(screen, 8, "Video download");
        link = new EditText(this); link.setHint("Paste a video link"); screen.addView(link);
        button(screen, "Find video", v -> find());
        button(screen, "Cancel", v -> engine.cancel());
        status = new TextView(this); screen.addView(status);
        details = new TextView(this); screen.addView(details);
        choices = new LinearLayout(this); choices.setOrientation(LinearLayout.VERTICAL); screen.addView(choices);
        preview = new WebView(this);
        preview.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning null leaves every other address to the WebView's own loading.
                if (!url.equals(THUMBNAIL) && !url.equals(VIDEO)) return null;
                // The Range header is passed on as is and is null when the page sent none; any
                // failure also returns null, so the WebView handles the request as if it had not
                // been intercepted.
                try { return engine.media(url.equals(THUMBNAIL), request.getRequestHeaders().get("Range")); } catch (Exception e) { return null; }
            }
        });
        // The height is 240 dp in pixels, for example 480 px at density 2.
        screen.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (240 * getResources().getDisplayMetrics().density));
        tool(screen, 7, "Video to audio");
        button(screen, "Convert to MP3", v -> pickVideo("mp3"));
        button(screen, "Convert to M4A", v -> pickVideo("m4a"));
        ScrollView scroll = new ScrollView(this); scroll.addView(screen); setContentView(scroll);
        // Runs no engine call and only shows the engine's current job, so a job that was already
        // under way before this screen opened is shown on arrival.
        background(() -> null);
    }

    private void tool(LinearLayout screen, int type, String label) {
        float density = getResources().getDisplayMetrics().density;
        // The icon is 152 by 88 dp, and the view draws the given type.
        screen.addView(new ToolIconView(this, type), (int) (152 * density), (int) (88 * density));
        TextView name = new TextView(this); name.setText(label); screen.addView(name);
    }

    private void button(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this); button.setText(label); button.setOnClickListener(action); parent.addView(button);
    }

    private void find() {
        String input = link.getText().toString();
        // A link that normalize refuses throws out of the Callable, so the refusal becomes the
        // message; once prepare succeeds, inspect failures go through attempt, and the job's own
        // message is shown instead.
        background(() -> { engine.prepare(Engine.normalize(input)); return attempt(engine::inspect); });
    }

    private void choose(String quality) {
        // jobId is read here on the UI thread, before show() can replace it from another finished
        // task.
        String job = jobId;
        background(() -> { engine.prepareDownload(job, quality); return attempt(() -> engine.download(quality)); });
    }

    /** A failure of a running task ends the job with its message, which the screen then shows. */
    private String attempt(Step task) {
        // Returning null makes show() fall back to the message the job now holds.
        try { task.run(); } catch (Exception e) { engine.fail(e.getMessage()); }
        return null;
    }

    /**
     * Runs a job off the UI thread, then shows the engine's current job with the job's message, or
     * with the refusal it threw. The UI thread never waits on the engine.
     */
    private void background(Callable<String> job) {
        new Thread(() -> {
            String message;
            try { message = job.call(); } catch (Exception refusal) { message = refusal.getMessage(); }
            // The snapshot is taken on the worker thread; the message is copied into a final local
            // because the lambda needs one.
            JSONObject now = engine.current(); String shown = message;
            runOnUiThread(() -> show(now, shown));
        }).start();
    }

    private void show(JSONObject now, String message) {
        // optString with a null fallback yields null when the job has no id.
        jobId = now.optString("job_id", null);
        if (message == null) message = now.optString("message", null);
        // The message from the task comes first, then the job's own; with neither and the phase
        // "preview", a prompt is shown.
        if (message != null) status.setText(message); else if (now.optString("phase").equals("preview")) status.setText("Choose a format.");
        JSONObject found = now.optJSONObject("video");
        // The buttons are rebuilt on each call, so repeated updates don't stack duplicates.
        choices.removeAllViews();
        if (found == null) { details.setText(""); preview.loadData("", "text/html", "utf-8"); return; }
        // optDouble gives NaN when duration is missing, and NaN > 0 is false, so no time is shown;
        // 12.6 would show as " · 13 s".
        double seconds = found.optDouble("duration");
        details.setText(found.optString("title") + "\n" + found.optString("author") + " · " + found.optString("platform") + " · " + found.optInt("count") + " video(s)" + (seconds > 0 ? " · " + Math.round(seconds) + " s" : ""));
        JSONArray qualities = found.optJSONArray("qualities");
        // Each listed height becomes a button, for example 720 gives "720p" and chooses "720";
        // height is a fresh local on each pass so that each lambda keeps its own value.
        for (int i = 0; qualities != null && i < qualities.length(); i++) { String height = String.valueOf(qualities.optInt(i)); button(choices, height + "p", v -> choose(height)); }
        button(choices, "Best", v -> choose("best"));
        button(choices, "MP3", v -> choose("audio-mp3"));
        button(choices, "M4A", v -> choose("audio-m4a"));
        button(choices, "WAV", v -> choose("audio-wav"));
        // With PREVIEW_BASE as the base, the relative "thumbnail" and "video" resolve to THUMBNAIL
        // and VIDEO, the two addresses the client intercepts.
        preview.loadDataWithBaseURL(PREVIEW_BASE, (found.optBoolean("thumbnail") ? "<img src=\"thumbnail\" width=\"100%\">" : "") + (found.optBoolean("preview") ? "<video src=\"video\" controls width=\"100%\"></video>" : ""), "text/html", "utf-8", null);
    }

    @Override public void progress(String message, int percent) {
        // A negative percent means the message is shown without a figure.
        runOnUiThread(() -> status.setText(percent < 0 ? message : message + " " + percent + "%"));
    }

    private void pickVideo(String format) {
        audioFormat = format;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), PICK_VIDEO);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or one with no result does nothing, and video and audioFormat keep
        // their values.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == PICK_VIDEO) {
            video = data.getData();
            // "mp3" asks for audio/mpeg and any other format for audio/mp4, with a suggested name
            // such as "audio.mp3".
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(audioFormat.equals("mp3") ? "audio/mpeg" : "audio/mp4").putExtra(Intent.EXTRA_TITLE, "audio." + audioFormat), PICK_DESTINATION);
            return;
        }
        // Any other successful request here is the destination picker; the values are copied
        // before the thread starts.
        Uri source = video, destination = data.getData(); String format = audioFormat;
        status.setText("Converting…");
        // A conversion failure is caught inside the task and turned into Engine.userError's text,
        // so it is shown as the message rather than as a refusal.
        background(() -> { try { engine.convertAudio(source, destination, format); return "Audio saved."; } catch (Exception e) { return Engine.userError(e); } });
    }
}
