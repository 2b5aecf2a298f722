package com.dralenex.example;

import android.os.Bundle;

import cn.beecloud.BeeCloudServer;

import com.lorlanor.bee_cloud.lib.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: a Flutter app's host under Robolectric, played from a calls file (system property
 * "calls"), one line each:
 * meta KEY VALUE | app PACKAGE | listen CHANNEL [ARG] | call CHANNEL METHOD [JSON].
 * Meta and app lines come before the first listen or call, which starts the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The engine is started by the first listen or call line, so meta and app lines must come
        // before it. Later meta lines still reach the bundle, but only after the server and
        // plugins were set up.
        Host host = new Host(System.out);
        BeeCloudServer beeCloud = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of four keeps a call's JSON whole even when it holds spaces.
            String[] word = line.split("\\s+", 4);
            if (host.engine == null && (word[0].equals("listen") || word[0].equals("call"))) {
                // BeeCloud's server: its stand-in on loopback with the app's account from the meta lines
                Bundle meta = host.activity.getApplicationInfo().metaData;
                // The server is built from the app's meta-data as it stands at this point.
                beeCloud = new BeeCloudServer(meta.getString("BEECLOUD_APPID"), meta.getString("BEECLOUD_SECRET"));
                // The server's address is set before the engine and its plugins start.
                System.setProperty(Payment.SERVER_PROPERTY, beeCloud.address());
                host.start();
            }
            switch (word[0]) {
                case "meta":
                    // Splitting the line again keeps a meta value with spaces whole. A meta line
                    // with no value throws.
                    host.meta(word[1], line.split("\\s+", 3)[2]);
                    break;
                case "app":
                    host.app(word[1]);
                    break;
                case "listen":
                    host.listen(word[1], word.length > 2 ? line.split("\\s+", 3)[2] : null);
                    break;
                case "call":
                    host.call(word[1], word[2], word.length > 3 ? Host.decode(word[3]) : null);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        // The server exists only if some listen or call line started the engine.
        if (beeCloud != null) {
            beeCloud.stop();
        }
    }
}
