// The start: Robolectric is this app's host here. It starts the REST stand-in, launches the launcher
// activity FirstRun with the alleVikApp application, lets the main looper run as a device would, and
// saves a picture of the screen to target/screen.png. It does the host's part only (the user has
// granted the permissions FirstRun asks for, the device has a camera): no clicks, no canned input.
package launcher;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.RestServer;
import tv.allevik.omnideo.FirstRun;
import tv.allevik.omnideo.HostRunner;
import tv.allevik.omnideo.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        RestServer server = RestServer.start(8080);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's part: permissions the user granted at the prompt, and a back camera. */
    public static void prepareDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Runs the main looper with the clock for up to the given time, or until the view is shown. */
    public static void runUntilShown(Activity activity, int viewId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View view = activity.findViewById(viewId);
            if (view != null && view.isShown()) return;
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        Activity activity = Robolectric.buildActivity(FirstRun.class).setup().get();
        runUntilShown(activity, R.id.login_btn_facebook, 60000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
