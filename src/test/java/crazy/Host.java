package crazy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts CrazyFlyers in MicroEmulator's Headless host and works it as a user would. */
public final class Host {
    /**
     * The MIDlet started last, which startAtMenu hands back.
     */
    private static CrazyFlyers game;

    private Host() {
    }

    /** Starts the MIDlet and waits for its first screen. */
    public static CrazyFlyers start() {
        // Set before the host starts, so AWT runs without a screen.
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                "crazy.CrazyFlyers"}));
        // A daemon, so the host's thread does not keep the JVM running after the tests.
        host.setDaemon(true);
        host.start();
        // Display.getDisplay only once the MIDlet holds its own: an earlier call makes a second one
        waitFor("the MIDlet shows a screen", () -> MIDletBridge.getCurrentMIDlet() instanceof CrazyFlyers
                && field(MIDletBridge.getCurrentMIDlet(), "display") != null && current() != null);
        game = (CrazyFlyers) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** Starts the MIDlet and leaves the splash with a key, for tests that begin at the menu. */
    public static CrazyFlyers startAtMenu() {
        start();
        key(0, -5);
        waitFor("the menu after a key", () -> current() instanceof app.ui.MenuCanvas, 3000);
        return game;
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static DisplayAccess access() {
        // Looked up on every call, so input always goes to the MIDlet current at that moment.
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int... codes) {
        for (int code : codes) {
            access().keyPressed(code);
            access().keyReleased(code);
        }
    }

    /** Chooses the soft-key command with the given label on the current screen. */
    public static void press(String label) {
        Displayable shown = current();
        for (Object c : commandsOf(shown)) {
            Command command = (Command) c;
            // Exact, case-sensitive match; the first command with the label is the one chosen.
            if (command.getLabel().equals(label)) {
                command(command);
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    public static void command(Command command) {
        access().commandAction(command, current());
    }

    /** The labels of the commands on the current screen, in alphabetical order. */
    public static String commands() {
        // A TreeSet sorts the labels and keeps one of each.
        TreeSet<String> labels = new TreeSet<>();
        for (Object c : commandsOf(current())) {
            labels.add(((Command) c).getLabel());
        }
        return String.join(" ", labels);
    }

    /** The title and the text lines of a form. */
    public static String text(Displayable shown) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        StringBuilder text = new StringBuilder(String.valueOf(shown.getTitle()));
        if (shown instanceof Form) {
            Form form = (Form) shown;
            for (int i = 0; i < form.size(); i++) {
                // Only StringItems count, so a TextField adds nothing; each text is trimmed.
                if (form.get(i) instanceof StringItem) {
                    text.append('\n').append(((StringItem) form.get(i)).getText().trim());
                }
            }
        }
        return text.toString();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 10000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried before the clock, so one already true passes even with no time
        // left; otherwise it is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers and lambdas need not declare it.
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field, where the game keeps no other way to see it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // Unchecked: a wrong T fails with ClassCastException where the caller uses the value.
            return (T) declared(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) throws NoSuchFieldException {
        // Looks only in the owner's own class, so a field inherited from a superclass is not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The commands added to a screen, which MIDP keeps package-private. */
    private static Vector<?> commandsOf(Displayable shown) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(shown);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
