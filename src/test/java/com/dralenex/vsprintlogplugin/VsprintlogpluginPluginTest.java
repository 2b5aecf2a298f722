/*
 * Robolectric tests for the log plugin's channel, whose arguments are maps of named keys built by
 * args. They check that enabling writes text to the given file until a call without Enable stops
 * it, that LogTextEnc returns Base64 of the UTF-8 text, the answers of other methods, and that
 * registering through the Registrar path serves the same channel.
 */
package com.dralenex.vsprintlogplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dralenex.example.Host;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VsprintlogpluginPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(null);
        host.start();
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void enabledLogWritesTheFileUntilDisabled() throws Exception {
        File log = folder.newFile("app.log");
        // Enable 1 with a path answers 1, and PrintLog then answers 1 and writes to that file.
        assertEquals(1, host.call("vsprintlogplugin", "EnablePrintLog", args("Path", log.getPath(), "Enable", 1)).value);
        assertEquals(1, host.call("vsprintlogplugin", "PrintLog", args("Text", "camera online", "Level", 3)).value);
        // The same path without Enable turns logging off, still answering 1; PrintLog then answers
        // 0 and writes nothing.
        assertEquals(1, host.call("vsprintlogplugin", "EnablePrintLog", args("Path", log.getPath())).value);
        assertEquals(0, host.call("vsprintlogplugin", "PrintLog", args("Text", "after stop", "Level", 3)).value);

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("camera online"));
        assertTrue(text, !text.contains("after stop"));
    }

    @Test
    public void logTextEncIsReversible() {
        String encoded = (String) host.call("vsprintlogplugin", "LogTextEnc", args("Text", "设备 001")).value;
        // Decoding with DEFAULT flags as UTF-8 must give back the original text, non-ASCII
        // characters included.
        assertEquals("设备 001", new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void otherMethodsAnswer() {
        assertEquals(1, host.call("vsprintlogplugin", "ExitPrintLog", null).value);
        assertEquals("Android 15", host.call("vsprintlogplugin", "getPlatformVersion", null).value);
        // Flush is not a handled method, so the reply kind is notImplemented.
        assertEquals("notImplemented", host.call("vsprintlogplugin", "Flush", null).kind);
    }

    @Test
    public void registrarPathServesTheSameChannel() {
        // A messenger of its own, not from Host's engine, so the reply can come only from what
        // registerWith attached.
        final BinaryMessenger messenger = new BinaryMessenger();
        VsprintlogpluginPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }
        });
        final Object[] reply = new Object[1];
        messenger.invokeMethod("vsprintlogplugin", "ExitPrintLog", null, new io.flutter.plugin.common.MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
        // Checked right after invokeMethod, so the handler must answer before that call returns.
        assertEquals(1, reply[0]);
    }
}
