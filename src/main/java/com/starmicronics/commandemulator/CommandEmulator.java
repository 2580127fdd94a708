/*
 * Wraps a native command emulator handle in a Java API and also runs it as a command-line filter.
 * When the class loads, the first static block copies each native library from classpath resources
 * into a folder under the user's home, rewriting only files whose bytes differ. It then loads them
 * and records whether that worked, and the constructors refuse to run if it did not. Each instance
 * creates one native handle, passes byte chunks through emulate, and releases the handle once
 * through dispose, which finalize and a per-instance shutdown hook also call.
 */
package com.starmicronics.commandemulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class CommandEmulator
{
    //
    //  Configuration Constants
    //
    public static final String  TYPE_BINARY_CONFIGURATION_SET   = "BinaryConfigurationSet";
    /**
     * main pairs this type with DEFAULT_CONFIG, passing the XML text as default-charset bytes.
     */
    public static final String  TYPE_XML_CONFIGURATION_SET      = "XMLConfigurationSet";

    //
    //  Default Configuration String
    //
    public static final String  DEFAULT_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><configuration>  <CommandEmulator>    <setting name=\"Source Emulator Plugin Path\" type=\"string\">StarLineModeSE</setting>    <setting name=\"Target Converter Plugin Path\" type=\"string\">StarTSPTC</setting>  </CommandEmulator>  <StarLineModeSE>    <Defaults>      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>    </Defaults>  </StarLineModeSE>  <StarTSPTC>    <setting name=\"Model\" type=\"string\">TSP100</setting>    <setting name=\"Paper Width\" type=\"string\">76mm</setting>  </StarTSPTC></configuration>";

    //
    //  Native emulator handle (0 once disposed)
    //
    private long                        m_commandEmulator;

    //
    //  Shutdown hook that disposes this instance; dispose removes it
    //
    private Thread                      m_shutdownHook;

    //
    //  Set when the native libraries have been installed and loaded
    //
    private static boolean              s_classServicesReadied;

    //
    //  Plugin Directory Path
    //
    private static final String         s_pluginDirPath;

    //
    //  Constructors
    //
    public CommandEmulator(String configDataType, byte[] configData) throws Exception
    {
        // The first static block sets this flag, and leaves it false if any library could not be
        // installed or loaded.
        if (!s_classServicesReadied)
            throw new Exception("The required native libraries  & class services are not available.");

        if ((configDataType == null) || (configData == null))
            throw new NullPointerException("The 'configDataType' and 'configData' parameters must not be null");


        // The hook is registered before the native handle exists. If creation throws, the handle
        // stays 0, so a later dispose from the hook or finalize destroys nothing.
        addShutdownHook();

        // Strings reach native code as default-charset bytes with no terminator. The plugin path
        // is the same folder the libraries were installed into.
        m_commandEmulator = this.native_CommandEmulator_create(configDataType.getBytes(), configData, s_pluginDirPath.getBytes());
    }

    /**
     * Builds the emulator from a configuration file path instead of in-memory configuration data.
     */
    public CommandEmulator(String filePath) throws Exception
    {
        if (!s_classServicesReadied)
            throw new Exception("The required native libraries & class services are not available.");

        if (filePath == null)
            throw new NullPointerException("The 'filePath' parameter must not be null");

        addShutdownHook();

        m_commandEmulator = this.native_CommandEmulator_create(filePath.getBytes(), s_pluginDirPath.getBytes());
    }

    /**
     * Registers a hook that disposes this instance at shutdown. It holds the instance weakly, so an
     * instance that is no longer referenced is still finalized and disposed.
     */
    private void addShutdownHook()
    {
        // Capturing this directly would keep every instance reachable from the runtime's hook list
        // until exit.
        WeakReference<CommandEmulator> emulatorReference = new WeakReference<CommandEmulator>(this);

        Runtime.getRuntime().addShutdownHook(m_shutdownHook = new Thread(() ->
        {
            CommandEmulator emulator = emulatorReference.get();

            // A cleared reference means the instance is no longer reachable, so the hook has
            // nothing to dispose.
            if (emulator != null)
                emulator.dispose();
        }));
    }

    //
    //  Methods
    //
    public synchronized byte[] emulate(byte[] data, int amount) throws Exception
    {
        // Both checks and the native call run under the instance lock, so a concurrent dispose
        // cannot zero the handle between this check and its use.
        if (m_commandEmulator == 0)
            throw new Exception("This instance has already been disposed");

        if (data == null)
            throw new NullPointerException("The 'data' parameter must not be null");


        // amount gives how many leading bytes of data to convert, since main reuses one buffer
        // across reads. main treats a null result as nothing to write.
        return (this.native_CommandEmulator_emulate(m_commandEmulator, data, amount));
    }

    /**
     * Safe to call repeatedly and concurrently from user code, the shutdown hook and finalize. The
     * handle is zeroed after the first destroy, so it is destroyed only once, and never while
     * emulate uses it. The shutdown hook is removed, unless the shutdown has already begun.
     */
    public synchronized void dispose()
    {
        if (m_commandEmulator != 0)
        {
            this.native_CommandEmulator_destroy(m_commandEmulator);
            m_commandEmulator = 0;
        }

        try
        {
            if (m_shutdownHook != null)
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
        }
        catch (IllegalStateException e)
        {
        }
    }

    protected void finalize()
        throws Throwable
    {
        // Releases the handle of an instance the caller never disposed, and unregisters its hook.
        this.dispose();

        super.finalize();
    }

    //
    //  Native Methods
    //
    private static final native long native_CommandEmulator_create(byte[] bConfigDataType, byte[] bConfigData, byte[] bPluginDirPath)
        throws UnsatisfiedLinkError, UnknownError, Exception;

    private static final native long native_CommandEmulator_create(byte[] bFilePath, byte[] bPluginDirPath)
        throws UnsatisfiedLinkError, UnknownError, Exception;

    private static final native byte[] native_CommandEmulator_emulate(long commandEmulatorHandle, byte[] data, int amount)
        throws UnknownError, Exception;

    private static final native void native_CommandEmulator_destroy(long commandEmulatorHandle);


    /**
     * Compares an installed file with a classpath resource byte for byte, returning true only when
     * both length and content match. Any exception yields false, so the caller reinstalls. This
     * includes an absent file, or a resource that getResource cannot find.
     */
    private static final boolean isInstalledResourceBinarySame(String installFilePath, String resourcePath)
    {
        InputStream         installFileStream;
        InputStream         resourceStream;

        installFileStream   = null;
        resourceStream      = null;

        try
        {
            installFileStream = new FileInputStream(new File(installFilePath));

            byte[] installData = new byte[10240];

            resourceStream = CommandEmulator.class.getClassLoader().getResource(resourcePath).openStream();

            byte[] resourceData = new byte[10240];

            int installDataLength;

            // Each file chunk is matched against resource reads of at most the bytes still
            // unmatched, because read may return fewer bytes than asked. For example, a 10240-byte
            // chunk met by reads of 8192 and 2048 bytes is compared at offsets 0 and 8192.
            while ((installDataLength = installFileStream.read(installData)) > 0)
            {
                int     installDataOffset;
                int     resourceDataLength;

                installDataOffset = 0;

                while (installDataLength > 0)
                {
                    if ((resourceDataLength = resourceStream.read(resourceData, 0, installDataLength)) <= 0)
                        return (false);

                    installDataLength -= resourceDataLength;

                    for (int index = 0; index < resourceDataLength; index++)
                    {
                        if (installData[installDataOffset + index] != resourceData[index])
                            return (false);
                    }

                    installDataOffset += resourceDataLength;
                }
            }

            // The file has ended, so any remaining resource byte means the resource is longer.
            if (resourceStream.read(resourceData) > 0)
                return (false);

            return (true);
        }
        catch (Exception e)
        {
            return (false);
        }
        finally
        {
            // Close failures are ignored so they cannot change the result already chosen.
            try
            {
                if (installFileStream != null)
                    installFileStream.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                if (resourceStream != null)
                    resourceStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Copies a classpath resource to a file, creating parent folders and replacing any existing
     * file. Failures propagate to the static block, which then marks the native services
     * unavailable.
     */
    private static final void installResource(String installFilePath, String resourcePath)
        throws Exception
    {
        InputStream         resourceStream;
        OutputStream        installFileStream;

        resourceStream      = null;
        installFileStream   = null;

        try
        {
            resourceStream = CommandEmulator.class.getClassLoader().getResource(resourcePath).openStream();

            File    file;

            file = new File(installFilePath);

            String parentFilePath;

            if ((parentFilePath = file.getParent()) != null)
                new File(parentFilePath).mkdirs();

            file.delete();
            file.createNewFile();

            installFileStream = new FileOutputStream(file);

            byte[]      resourceData;
            int         resourceDataLength;

            resourceData = new byte[10240];

            while ((resourceDataLength = resourceStream.read(resourceData)) > 0)
            {
                installFileStream.write(resourceData, 0, resourceDataLength);
            }
        }
        finally
        {
            if (resourceStream != null)
                resourceStream.close();

            if (installFileStream != null)
                installFileStream.close();
        }
    }

    /**
     * With one argument other than -version, that argument is a configuration file path. With none
     * or several, the built-in XML configuration is used. Standard input is then converted chunk
     * by chunk to standard output.
     */
    public static void main(String[] args)
    {
        if ((args.length == 1) && args[0].equals("-version"))
        {
            System.out.println("CommandEmulator: version 20061106");
            return;
        }

        try
        {
            CommandEmulator     emulator;
            byte[]              data;
            int                 dataLength;

            // main never disposes the emulator. Its shutdown hook releases the handle when the JVM
            // exits.
            if (args.length == 1)
                emulator = new CommandEmulator(args[0]);
            else
                emulator = new CommandEmulator(CommandEmulator.TYPE_XML_CONFIGURATION_SET, CommandEmulator.DEFAULT_CONFIG.getBytes());

            data = new byte[1024];

            // Each read fills at most 1024 bytes of the reused buffer, and only the first
            // dataLength bytes are new on each pass.
            while ((dataLength = System.in.read(data)) != -1)
            {
                byte[] converted;

                if ((converted = emulator.emulate(data, dataLength)) == null)
                    continue;

                System.out.write(converted);
            }
        }
        catch (Exception e)
        {
            // Errors end the loop here, including the constructor's failure when the native
            // libraries are unavailable.
            System.err.println("CommandEmulator: failure");
            e.printStackTrace();
        }
    }

    //
    //  Native Components
    //
    static
    {
        try
        {
            String  libPath;

            // The same folder is assigned to the plugin path in the later static block.
            libPath = System.getProperty("user.home") + "/.commandemulator/";

            String  osName;

            osName = System.getProperty("os.name");

            String[]    libNames;

            // The Windows list carries one extra library at its start.
            if (osName.indexOf("Windows") >= 0)
            {
                libNames = new String[]
                {
                    "xerces-c_2_7", "Configuration", "CommandEmulator", "TargetAction", "GenericAction", "StarLineModeSE", "StarTSPTC", "CropGAF", "MergeGAF", "WallMountGAF", "CmdSubPP", "AddImageGAF",
                };
            }
            else
            {
                libNames = new String[]
                {
                    "Configuration", "CommandEmulator", "TargetAction", "GenericAction", "StarLineModeSE", "StarTSPTC", "CropGAF", "MergeGAF", "WallMountGAF", "CmdSubPP", "AddImageGAF",
                };
            }

            for (int index = 0; index < libNames.length; index++)
            {
                String  libFileName;

                libFileName = System.mapLibraryName(libNames[index]);

                // Only absent or differing copies are rewritten, so an unchanged install is left
                // as it is between runs.
                if (isInstalledResourceBinarySame(libPath + libFileName, "com/starmicronics/commandemulator/resources/" + libFileName) == false)
                    installResource(libPath + libFileName, "com/starmicronics/commandemulator/resources/" + libFileName);

                // Only on Windows are the dependency libraries loaded explicitly, in array order.
                // Elsewhere they are only installed on disk.
                if (osName.indexOf("Windows") >= 0)
                    Runtime.getRuntime().load(libPath + libFileName);
            }

            String[]    jniLibNames;

            jniLibNames = new String[]
            {
                "CommandEmulatorJ",
            };

            for (int index = 0; index < jniLibNames.length; index++)
            {
                String  jniLibFileName;

                jniLibFileName = System.mapLibraryName(jniLibNames[index]);

                if (isInstalledResourceBinarySame(libPath + jniLibFileName, "com/starmicronics/commandemulator/resources/" + jniLibFileName) == false)
                    installResource(libPath + jniLibFileName, "com/starmicronics/commandemulator/resources/" + jniLibFileName);

                // The JNI library loads last, after every library above has been installed.
                Runtime.getRuntime().load(libPath + jniLibFileName);
            }

            // This line is reached only if every install and load above succeeded.
            s_classServicesReadied = true;
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it is caught by name.
            // Either failure leaves the flag false.
            e.printStackTrace();

            s_classServicesReadied = false;
        }
    }

    static
    {
        // This block follows the loading block, so it runs only after that block finishes. Nothing
        // in the loading block reads this path.
        s_pluginDirPath = System.getProperty("user.home") + "/.commandemulator/";
    }
}
