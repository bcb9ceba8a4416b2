/*
 * Test helper. Runs a test class inside MicroEmulator, the phone's stand-in: the host starts
 * GameMIDlet from target/classes as a phone does, and the test class is loaded by that MIDlet's
 * class loader, so the game's code reads its resources the way it does on the phone.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

public final class Emulated extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;
    /**
     * The MIDlet the host started; tests reach it through this class, which the host's loader
     * leaves to the test runner's.
     */
    public static MIDlet midlet;

    public Emulated(Class<?> test) throws Exception {
        super(boot().loadClass(test.getName()));
    }

    private static synchronized MIDletClassLoader boot() throws Exception {
        if (loader == null) {
            Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "352", "416", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "GameMIDlet"});
            long end = System.currentTimeMillis() + Phone.BOUND;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            midlet = MIDletBridge.getCurrentMIDlet();
            loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            loader.disableClassPreporcessing(Emulated.class);
            // The MIDlet's loader would make its own copies of these; JUnit looks for its own.
            loader.disableClassPreporcessing(Test.class);
            loader.disableClassPreporcessing(Before.class);
            loader.disableClassPreporcessing(After.class);
        }

        return loader;
    }
}
