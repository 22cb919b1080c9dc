package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SyncObjectTest {

    @Test
    public void waitReturnsWithTheStateTheOtherThreadSignals() throws Exception {
        // as the plugin waits for the UI package download: lock, wait(ms), read the state, unlock
        SyncObject sync = new SyncObject();
        assertTrue(sync.tryLock());
        // the download service's side, as the plugin's notification handler does it
        Thread downloader = new Thread(() -> {
            sync.tryLock();
            sync.setUserState(0);
            sync.signAll();
            sync.unlock();
        });
        downloader.start();
        long start = System.nanoTime();
        sync.wait(20000);
        assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < 10);
        assertEquals(0, sync.getUserState());
        sync.unlock();
        downloader.join(5000);

        // without a signal it ends at its timeout; without the lock held it waits all the same
        SyncObject idle = new SyncObject();
        start = System.nanoTime();
        idle.wait(200);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 150);
        assertNull(idle.getUserState());
    }
}
