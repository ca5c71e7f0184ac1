/*
 * Drives MainActivity by hand under Robolectric. main runs this class through JUnitCore so the
 * Robolectric runner builds the Android environment. A daemon thread queues stdin lines while the
 * test thread keeps the main looper moving between commands. After each command the screen runs
 * for a second and is printed. views gathers the visible views of a showing dialog and then of the
 * activity, adding list rows as Item entries. print and tap share that walk, so every printed
 * label can be typed back to tap.
 */
package com.sybezo.gm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs MainActivity under Robolectric as a user would, prints the texts on screen and
 * takes typed lines: {@code type <hint> <text>}, {@code tap <text>}, {@code wait <seconds>}. The main
 * looper keeps running in step with real time while it waits for a line.
 * Left out of the test run (its name does not match surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public final class Launch {
    /** Stands in the queue of typed lines for the end of the input. */
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        // Exits with 0 when the run passed and 1 otherwise, after printing each failure's trace.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Granting the microphone permission up front keeps the app from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives startup three seconds of looper time before the first screen is printed.
        runFor(3);
        print(activity);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Daemon so a blocked read cannot keep the JVM alive. The finally block queues END even if
        // reading fails, so the loop always ends.
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            } finally {
                lines.add(END);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // Compares by identity, so only the END object ends the loop; a typed line with the same
        // text is a different String.
        for (String line; (line = next(lines)) != END; ) {
            // At most three parts, so the text to type keeps its spaces; only the command word is
            // matched from this split.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("wait") && words.length > 1) runFor(Double.parseDouble(words[1]));
            else if (words[0].equals("type") && words.length > 2) {
                // Matches hints as a prefix of everything after "type", so hints with spaces work.
                // For example, "type User name coach" fills the field hinted "User name" with
                // "coach".
                String rest = line.trim().substring(4).trim();
                for (View view : views(activity)) {
                    if (!(view instanceof EditText)) continue;
                    String hint = ((EditText) view).getHint() + " ";
                    if (rest.startsWith(hint)) ((EditText) view).setText(rest.substring(hint.length()).trim());
                }
            } else if (words[0].equals("tap") && words.length > 1) {
                // Drops "tap" and the space after it; the whole rest is the label, so labels with
                // spaces can be tapped.
                String target = line.trim().substring(4).trim();
                if (!tap(activity, target)) System.out.println("? no " + target);
            } else System.out.println("? type <hint> <text> | tap <text> | wait <seconds>");
            runFor(1);
            print(activity);
        }
    }

    /** Runs the main looper in step with real time until a typed line comes. */
    private static String next(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return line;
    }

    /** Runs the main looper in step with real time. */
    private static void runFor(double seconds) throws InterruptedException {
        // For example, "wait 2.5" gives 2,500 ms: about 50 slices, each advancing the looper by 50
        // ms and then sleeping 50 ms.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static List<View> views(MainActivity activity) {
        List<View> out = new ArrayList<>();
        // Collects the dialog first, so tap prefers a matching label in the dialog over one behind
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        // A ListView's children are not walked; rows come from the adapter instead, including rows
        // that are not laid out.
        if (view instanceof ListView) for (int i = 0; i < ((ListView) view).getCount(); i++) out.add(new Item((ListView) view, i));
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Takes the first match in the walk's order, dialog first. List rows are clicked through their
     * ListView, and only clickable text views count; EditText fields are excluded.
     */
    private static boolean tap(MainActivity activity, String target) {
        for (View view : views(activity)) {
            if (view instanceof Item && target.equals(((Item) view).label)) return ((Item) view).list.performItemClick(null, ((Item) view).position, 0);
            if (view instanceof TextView && !(view instanceof EditText) && target.contentEquals(((TextView) view).getText()) && view.isClickable()) return view.performClick();
        }
        return false;
    }

    private static void print(MainActivity activity) {
        // Prints rows as "  - label", fields as "[hint: text]" and clickable text in parentheses.
        // Empty text views and views that are not text views print nothing.
        StringBuilder out = new StringBuilder("----\n");
        for (View view : views(activity)) {
            if (view instanceof Item) out.append("  - ").append(((Item) view).label).append('\n');
            else if (view instanceof EditText) out.append("[").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
            else if (view instanceof TextView && ((TextView) view).length() > 0) out.append(view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText()).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    /** One row of a dialog's list, standing in the printed views. */
    private static final class Item extends View {
        final ListView list; final int position; final String label;
        /**
         * The label is the adapter item's string form, the text print shows and tap matches.
         */
        Item(ListView list, int position) { super(list.getContext()); this.list = list; this.position = position; label = String.valueOf(list.getItemAtPosition(position)); }
    }
}
