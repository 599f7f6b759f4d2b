package raj.teledir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import directory.DirectoryServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the directory stand-in once, and holds the waits and looks that every screen's test needs. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    static DirectoryServer server;

    @Before
    public void startServer() throws Exception {
        // The server is static and started only by the first test; later tests reuse it, and
        // withServer starts it again under the usual token when it ends.
        if (server == null) {
            server = DirectoryServer.start(DirectoryServer.TOKEN);
        }
    }

    /** Runs body against a stand-in that answers another token, or against none when token is null. */
    static void withServer(String token, Callable<Void> body) throws Exception {
        // The shared server is stopped first because the other one binds the same address; the
        // finally block restores it even when body throws.
        server.stop();
        DirectoryServer other = token == null ? null : DirectoryServer.start(token);
        try {
            body.call();
        } finally {
            if (other != null) {
                other.stop();
            }
            server = DirectoryServer.start(DirectoryServer.TOKEN);
        }
    }

    /** Runs body against a server that takes every request and answers none of them until body ends. */
    static void withStalledServer(Callable<Void> body) throws Exception {
        // Sockets are added by the accepting thread and closed by this one, so the list must
        // tolerate concurrent use.
        List<Socket> taken = new CopyOnWriteArrayList<>();
        withServer(null, () -> {
            try (ServerSocket stalled = new ServerSocket()) {
                stalled.bind(new InetSocketAddress(DirectoryServer.ADDRESS.getHost(), DirectoryServer.ADDRESS.getPort()));
                // Accepts each connection and keeps it open without reading or answering, so the
                // app's requests hang; closing the ServerSocket makes accept throw, which ends
                // this thread.
                new Thread(() -> {
                    try {
                        while (true) {
                            taken.add(stalled.accept());
                        }
                    } catch (IOException closed) {
                    }
                }).start();
                return body.call();
            } finally {
                // Taken sockets are closed only after body has run, so every request stays
                // unanswered for the whole of body.
                for (Socket socket : taken) {
                    socket.close();
                }
            }
        });
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyTeleData", 0);
    }

    static void choose(String language, String district) {
        // commit writes at once, so a screen started right after reads these values.
        preferences().edit().putString("Lang", language).putString("Dist_Code", district).commit();
    }

    /** Starts a screen and waits until the requests it makes at start have answered. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Waits until no progress dialog shows, that is until every started task has finished. */
    static void settle() throws Exception {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The wait gives up after 15 seconds, checking about every 20 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs work posted to the main thread, such as a finished task's result, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the screen did not finish its work");
            }
            Thread.sleep(20);
        }
    }

    /** The next screen started, past MainActivity's permission request. */
    static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null && intent.getData() == null);
        return intent;
    }

    static String nextScreen() {
        Intent intent = nextStarted();
        // A short class name of ".MainActivity" gives "MainActivity".
        return intent == null ? null : intent.getComponent().getShortClassName().replace(".", "");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog that shows last. */
    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
