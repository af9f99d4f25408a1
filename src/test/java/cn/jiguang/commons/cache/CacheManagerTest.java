/*
 * Robolectric tests of the shared CacheManager singleton and its storage levels, all keyed by
 * numeric id. Value 1011 goes to memory and preferences with the TTL from its config, and 1102
 * stays in memory only. Type-2 data is written to a file on the background pool, and memory keeps
 * only its times until a file read fills it. CacheEntry's full and meta string forms are also
 * checked. Each test installs the Robolectric application as context first, and the state in the
 * singletons lasts between tests.
 */
package cn.jiguang.commons.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.commons.appinfo.ContextHolder;
import cn.jiguang.commons.appinfo.FileStore;
import cn.jiguang.commons.appinfo.PrefsStore;
import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.model.CacheEntry;
import cn.jiguang.commons.model.CollectConfig;
import cn.jiguang.commons.threadpool.SdkThreadPoolManager;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    /**
     * The singleton lasts for the whole run, so what one test writes may still be there in the
     * next one; each test works with ids of its own.
     */
    private final CacheManager cache = CacheManager.getInstance();

    @Before
    public void setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typeOneWritesMemoryAndPrefsWithTheConfiguredTtl() {
        // The last constructor argument is the TTL in milliseconds: 60000 here, which the parsed
        // prefs entry then shows as its expireTime.
        ConfigManager.getInstance().setConfig(new CollectConfig(1011, 0, 0, 0L, 1, 0L, 0L, 60000L));
        cache.update(1011, "maker");
        assertEquals("maker", cache.getFromMemory(1011));
        // The prefs key is the id as a string, and its raw value is parsed so the stored TTL can
        // be checked as well as the value.
        CacheEntry stored = CacheEntry.parse(PrefsStore.getInstance().getString("1011", null));
        assertEquals(60000L, stored.expireTime);
        assertEquals("maker", cache.getFromSp(1011));

        // a configured TTL of 0 expires at once: both levels miss and prefs is cleared
        ConfigManager.getInstance().setConfig(new CollectConfig(1011, 0, 0, 0L, 1, 0L, 0L, 0L));
        cache.update(1011, "maker");
        assertNull(cache.getFromMemory(1011));
        assertNull(cache.getMemoryEntry(1011));
        assertNull(cache.getFromSp(1011));
        assertNull(PrefsStore.getInstance().getString("1011", null));
    }

    @Test
    public void typeThreeStaysInMemoryOnly() {
        // No config is set for 1102, and the checks show it is cached in memory while no prefs key
        // is written.
        cache.update(1102, "procs");
        assertEquals("procs", cache.getFromMemory(1102));
        assertNull(PrefsStore.getInstance().getString("1102", null));
    }

    @Test
    public void typeTwoFileIsWrittenInTheBackgroundAndExpires() throws Exception {
        long now = System.currentTimeMillis();
        // The arguments are id, JSON text, storage type 2, a 60000 ms TTL and now as the set time.
        cache.saveByType(7001, "{\"k\":1}", 2, 60000L, now);
        String path = FileStore.getCacheFilePath(7001);
        // the executor has one thread: once this empty task has run, the bulk task has finished
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        SdkThreadPoolManager.getInstance().execute(barrier, SdkThreadPoolManager.TaskType.DEVICE_INFO);
        // The five-second limit makes a stuck pool fail the test instead of hanging it.
        barrier.get(5, TimeUnit.SECONDS);
        assertEquals("{\"k\":1}", FileStore.readFile(path));
        assertNull(cache.getFromMemory(7001)); // memory keeps only the times
        // Reading from the file also fills the memory entry, so the memory read that follows hits.
        assertEquals("{\"k\":1}", cache.getFromFile(7001));
        assertEquals("{\"k\":1}", cache.getFromMemory(7001));

        // A meta entry with expireTime 1000 and setTime 1 is long expired, since 1 + 1000 ms lies
        // far before now.
        PrefsStore.getInstance().putString("7001", new CacheEntry(null, 1000L, 1L).toMetaString());
        // An expired file lookup returns null and removes both the file and the prefs key, as the
        // next two asserts show.
        assertNull(cache.getFromFile(7001));
        assertFalse(new File(path).exists());
        assertNull(PrefsStore.getInstance().getString("7001", null));
    }

    @Test
    public void entriesParseBothStoredForms() {
        // A value holding the separator '|' survives the full-form round trip, so the time fields
        // are split off without cutting the data.
        CacheEntry full = CacheEntry.parse(new CacheEntry("a|b", 5L, 7L).toFullString());
        assertEquals("a|b", full.getData());
        assertEquals(5L, full.expireTime);
        assertEquals(7L, full.setTime);
        // Two numbers alone are the meta form: times with no data.
        assertNull(CacheEntry.parse("5|7").getData());
        // Unparseable text gives null rather than an exception.
        assertNull(CacheEntry.parse("garbage"));
        // These results fit validity as set time plus TTL compared with now: now + 60000 is ahead,
        // while 1 + 1000 has passed.
        assertTrue(new CacheEntry("x", 60000L, System.currentTimeMillis()).isValid());
        assertFalse(new CacheEntry("x", 1000L, 1L).isValid());
    }
}
