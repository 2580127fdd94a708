/*
 * Tests CommandEmulator from the outside: loading the class replaces a stale installed native
 * library with the bundled resource, and a JNI load failure under a second class loader leaves the
 * class unusable. Further tests cover the command-line main, driven through redirected standard
 * streams, and the emulate/dispose lifecycle of the library API, including release by the garbage
 * collector. writeStaleLibrary must run before any test touches CommandEmulator. All tests share
 * s_input, and the main tests go through runMain.
 */
package com.starmicronics.commandemulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandEmulatorTest
{
    /**
     * System.mapLibraryName gives the platform file name, such as libStarTSPTC.so on Linux or
     * StarTSPTC.dll on Windows, so the same test works on every platform.
     */
    private static final Path   s_installedStarTSPTC = Paths.get(System.getProperty("user.home"), ".commandemulator", System.mapLibraryName("StarTSPTC"));

    /**
     * Filled from Random(1), so every run feeds the same 2500 bytes.
     */
    private static final byte[] s_input = new byte[2500];

    // Runs before anything uses CommandEmulator, so its static block finds this stale file.
    @BeforeClass
    public static void writeStaleLibrary() throws Exception
    {
        Files.createDirectories(s_installedStarTSPTC.getParent());
        Files.write(s_installedStarTSPTC, "stale".getBytes());
        new Random(1).nextBytes(s_input);
    }

    @Test
    public void staleLibraryIsReplacedByTheBundledOne() throws Exception
    {
        // Initializes the class here, because test order is not fixed and another test may have
        // already run the static initializer in this loader.
        Class.forName(CommandEmulator.class.getName());

        // The bundled resource name is built from the same mapped file name as the installed copy.
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("com/starmicronics/commandemulator/resources/" + s_installedStarTSPTC.getFileName()))
        {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(s_installedStarTSPTC));
        }
    }

    @Test
    public void aJniLibraryThatFailsToLoadLeavesTheClassNotReady() throws Exception
    {
        // The JNI library is loaded through this class loader already, so a second loader cannot load it.
        Class.forName(CommandEmulator.class.getName());

        // A null parent means this loader does not delegate to the application loader, so it
        // defines a second CommandEmulator class and runs its static initializer again.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { CommandEmulator.class.getProtectionDomain().getCodeSource().getLocation() }, null))
        {
            Constructor<?> constructor = Class.forName(CommandEmulator.class.getName(), true, loader).getConstructor(String.class);

            // Constructor.newInstance wraps whatever the constructor throws in
            // InvocationTargetException, so the message is read from getCause.
            assertEquals("The required native libraries & class services are not available.", assertThrows(InvocationTargetException.class, () -> constructor.newInstance("config.xml")).getCause().getMessage());
        }
    }

    @Test
    public void versionOptionPrintsTheVersion()
    {
        // Index 0 of runMain's result is standard output. Standard input is empty here.
        assertEquals("CommandEmulator: version 20061106" + System.lineSeparator(), new String(runMain(new byte[0], "-version")[0]));
    }

    @Test
    public void filterWithTheDefaultConfigurationPassesEveryChunkThrough()
    {
        // With no arguments main uses the default configuration, so the output must equal the
        // input byte for byte.
        assertArrayEquals(s_input, runMain(s_input)[0]);
    }

    @Test
    public void filterWithAConfigurationFile() throws Exception
    {
        Path config = Files.createTempFile("config", ".xml");
        // Writing DEFAULT_CONFIG to a file means the file path must give the same result as the
        // no-argument run.
        Files.write(config, CommandEmulator.DEFAULT_CONFIG.getBytes(StandardCharsets.UTF_8));

        assertArrayEquals(s_input, runMain(s_input, config.toString())[0]);
        // A path that does not exist must report on standard error, which is index 1.
        assertTrue(new String(runMain(s_input, config + ".missing")[1]).startsWith("CommandEmulator: failure"));
    }

    @Test
    public void libraryEmulatesUntilDisposed() throws Exception
    {
        CommandEmulator emulator = new CommandEmulator(CommandEmulator.TYPE_XML_CONFIGURATION_SET, CommandEmulator.DEFAULT_CONFIG.getBytes());

        // The count argument limits how many bytes are used: from {1, 2, 3} with count 2, only {1,
        // 2} comes back.
        assertArrayEquals(new byte[] { 1, 2 }, emulator.emulate(new byte[] { 1, 2, 3 }, 2));
        assertThrows(NullPointerException.class, () -> emulator.emulate(null, 0));
        assertThrows(NullPointerException.class, () -> new CommandEmulator(null, new byte[0]));
        assertThrows(NullPointerException.class, () -> new CommandEmulator(CommandEmulator.TYPE_XML_CONFIGURATION_SET, null));
        assertThrows(NullPointerException.class, () -> new CommandEmulator(null));

        emulator.dispose();
        // A second dispose must not throw. Only emulate after dispose fails.
        emulator.dispose();
        assertEquals("This instance has already been disposed", assertThrows(Exception.class, () -> emulator.emulate(new byte[1], 1)).getMessage());
    }

    @Test
    public void anEmulatorNoLongerReferencedIsReleased() throws Exception
    {
        WeakReference<CommandEmulator> emulator = new WeakReference<CommandEmulator>(new CommandEmulator(CommandEmulator.TYPE_XML_CONFIGURATION_SET, CommandEmulator.DEFAULT_CONFIG.getBytes()));

        // System.gc is only a hint, so it is retried up to 100 times and stops as soon as the
        // reference is cleared.
        for (int tries = 0; (emulator.get() != null) && (tries < 100); tries++)
            System.gc();

        assertNull(emulator.get());
    }

    // Runs main with the given standard input; returns what it wrote to standard output and error.
    private static byte[][] runMain(byte[] input, String... args)
    {
        InputStream             in  = System.in;
        PrintStream             out = System.out;
        PrintStream             err = System.err;
        ByteArrayOutputStream   outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream   errBytes = new ByteArrayOutputStream();

        try
        {
            System.setIn(new ByteArrayInputStream(input));
            // Autoflush makes sure everything main prints reaches the buffers before they are
            // read.
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            CommandEmulator.main(args);
        }
        finally
        {
            // The streams are restored in finally, so a throwing main cannot leave later tests
            // writing into these buffers.
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return new byte[][] { outBytes.toByteArray(), errBytes.toByteArray() };
    }
}
