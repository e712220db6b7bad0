package study.haru.korean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import study.haru.korean.host.HaruHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPlugins() throws Exception {
        HaruHost host = new HaruHost();
        MainActivity activity = host.start();
        System.out.println("BRIDGE " + activity.getBridge() + " " + Integer.toHexString(host.background()));
        System.out.println(host.post("{\"callbackId\":\"1\",\"pluginId\":\"HaruPush\",\"methodName\":\"getState\",\"options\":{}}"));
        System.out.println(host.post("{\"callbackId\":\"2\",\"pluginId\":\"HaruSpeech\",\"methodName\":\"engine\",\"options\":{}}"));
    }
}
