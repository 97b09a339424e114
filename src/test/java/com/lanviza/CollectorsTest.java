package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanviza.collector.CpuMonitor;
import com.lanviza.collector.CollectorScheduler;
import com.lanviza.collector.MemoryMonitor;
import com.lanviza.collector.HeapMonitor;
import com.lanviza.upload.EventManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

    @Test
    public void schedulerTickAndBatteryBroadcastQueueEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventManager queue = new EventManager();
        queue.setStorageDir(app.getFilesDir());

        CollectorScheduler scheduler = new CollectorScheduler();
        scheduler.register(new CpuMonitor(queue));
        scheduler.register(new MemoryMonitor(queue, (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)));
        scheduler.register(new HeapMonitor(queue));
        scheduler.run();

        BatteryReceiver receiver = new BatteryReceiver();
        receiver.setListener(info -> queue.addEvent(new Event(7, info)));
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();

        // Before a session exists the flushed batch is written to the storage directory.
        queue.flush();
        Map<Integer, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < 100 && byType.isEmpty(); i++) {
            Thread.sleep(100);
            File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-events."));
            if (files != null && files.length > 0) {
                JSONArray events = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8")).getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    byType.put(events.getJSONObject(j).getInt("type"), events.getJSONObject(j));
                }
            }
        }

        assertTrue(byType.get(4).getJSONObject("data").getLong("utime") >= 0);
        assertTrue(byType.get(6).getJSONObject("data").has("availMem"));
        assertTrue(byType.get(14).getJSONObject("data").getLong("heapUsed") > 0);
        assertEquals(42, byType.get(7).getJSONObject("data").getInt("level"));
    }
}
