package stub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the stub backend on 127.0.0.1, points the app at it and opens
 * the app's launcher screen under Robolectric, the app's host here (see StartScreen).
 */
public class StartApp {

    public static void main(String[] args) {
        StubBackend backend = new StubBackend();
        String url = backend.start();
        System.setProperty("backend.url", url);
        System.out.println("stub backend: " + url);
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
