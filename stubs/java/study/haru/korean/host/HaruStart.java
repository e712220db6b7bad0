/*
 * The start: runs Haru on the host device (HaruHost) under Robolectric, as Android runs it. It plays
 * the web page's part: each line of the input file is one JSON message, posted to the bridge exactly
 * as the page posts it, or a device action: {"device":"restart"} closes and opens the app again, and
 * {"device":"fcm","data":{...}} delivers an FCM data message. It prints what the bridge sends back to
 * the page and what the device shows.
 */
package study.haru.korean.host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HaruStart {
    public static void main(String[] args) {
        System.setProperty("haru.input", args[0]);
        Result result = JUnitCore.runClasses(HaruStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        printStart(host);
        for (String line : Files.readAllLines(Path.of(System.getProperty("haru.input")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("page: " + line);
            JSONObject message = new JSONObject(line);
            String device = message.optString("device");
            if (device.equals("restart")) {
                host.close();
                host.start();
                printStart(host);
            } else if (device.equals("fcm")) {
                JSONObject data = message.getJSONObject("data");
                Map<String, String> extras = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, data.getString(key));
                }
                print(host, host.deliver(extras));
            } else {
                print(host, host.post(line));
            }
            // Every open print dialog is finished after each input line, so a print never waits
            // for a user to press Print.
            HostPrintManager.finishDialogs();
        }
        host.close();
    }

    private static void printStart(HaruHost host) {
        System.out.printf("device: Haru started, web view background #%08X%n", host.background());
    }

    private static void print(HaruHost host, Iterable<String> replies) {
        for (String reply : replies) System.out.println("bridge: " + reply);
        for (String shown : host.shown()) System.out.println("device: " + shown);
    }
}
