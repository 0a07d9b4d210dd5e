/*
 * Checks that SimpleAmazonLogs keeps one day's lines in the order they were added, including a
 * line added from another thread, and that an earlier day reads as an empty string.
 */
package com.lordabex.simple_logger_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lordabex.libraries.ContextHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app log keeps each day's lines in order, from any thread, apart from other days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleAmazonLogsTest
{
    @Test
    public void linesAreKeptByDay() throws Exception
    {
        ContextHelper.set(RuntimeEnvironment.getApplication());
        SimpleAmazonLogs.addLog("first line");
        Thread other = new Thread(() -> SimpleAmazonLogs.addLog("from a service"));
        other.start();
        // join makes the other thread's line land between the first and the last line.
        other.join();
        SimpleAmazonLogs.addLog("last line");

        // Each line has some prefix, then a space, then its text, so the checks match only the end
        // of each line.
        String[] today = SimpleAmazonLogs.getLogsFromDaysAgo(0).split("\n");
        assertEquals(3, today.length);
        assertTrue(today[0].endsWith(" first line"));
        assertTrue(today[1].endsWith(" from a service"));
        assertTrue(today[2].endsWith(" last line"));
        // Nothing was logged a day ago, so that day gives an empty string.
        assertEquals("", SimpleAmazonLogs.getLogsFromDaysAgo(1));
    }
}
