package examples;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs each library's example under Robolectric, as an app on a device would run it; each
 * example prints what it shows. An example is a class with one {@code @Test} method, run with
 * {@code @RunWith(RobolectricTestRunner.class)} and naming the stand-in shadows it needs in
 * {@code @Config(shadows = ...)}.
 */
public final class RunExamples {
    private static final Class<?>[] EXAMPLES = {
        BroadcastExample.class,
        ChatExample.class,
        PlayerExample.class,
    };

    public static void main(String[] args) {
        for (Class<?> example : EXAMPLES) {
            System.out.println("== " + example.getSimpleName());
            Result result = new JUnitCore().run(example);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            if (!result.wasSuccessful()) {
                System.exit(1);
            }
        }
        System.exit(0);
    }
}
