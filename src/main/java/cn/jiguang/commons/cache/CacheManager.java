/*
 * Caches values per integer cid across three tiers: an in-memory map of CacheEntry objects, string
 * entries in PrefsStore keyed by the cid's decimal text, and cache files from FileStore. update
 * picks a cache type and TTL for the cid and hands off to saveByType. That routes to memory plus
 * prefs, to memory only, or to a background BulkTask that writes the value to a file and keeps
 * only timing metadata in memory and prefs. getFromMemory, getFromSp and getFromFile each check
 * expiry, evict what has expired, and refill the memory map on a hit. Cids 1100 and 1110 keep
 * their list data in AppUtils, and on the file path the cache stores only their expiry metadata.
 */
package cn.jiguang.commons.cache;

import android.text.TextUtils;

import cn.jiguang.commons.threadpool.SdkThreadPoolManager;
import cn.jiguang.commons.appinfo.PrefsStore;
import cn.jiguang.commons.appinfo.FileStore;
import cn.jiguang.commons.appinfo.StringUtils;
import cn.jiguang.commons.appinfo.AppUtils;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.CacheEntry;
import cn.jiguang.commons.model.CollectConfig;
import cn.jiguang.commons.config.CacheTypeResolver;
import cn.jiguang.commons.config.ConfigManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

  /**
   * Default settings; of these, only defaultExpTime is read in this class, as the TTL fallback in
   * update.
   */
  private CacheConfig config = new CacheConfig();
  /**
   * Raw map from boxed cid to CacheEntry, shared by every read and write path, including BulkTask,
   * which reaches it through the singleton.
   */
  private final ConcurrentHashMap memoryCache;

  /**
   * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
   * makes that creation thread-safe.
   */
  private abstract static class InstanceHolder {
    private static final CacheManager INSTANCE = new CacheManager();
  }

  public static CacheManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private CacheManager() {
    memoryCache = new ConcurrentHashMap();
  }

  /**
   * Runs the file write off the caller's thread on the DEVICE_INFO pool; if the pool rejects the
   * task or an exception is thrown, the value is only logged, not stored.
   */
  private void submitBulk(int cid, Object data, long exp, long setTime) {
    try {
      BulkTask task = new BulkTask();
      task.update(cid, data, exp, setTime);
      boolean ok = SdkThreadPoolManager.getInstance().execute(task,
          SdkThreadPoolManager.TaskType.DEVICE_INFO);
      if (!ok) {
        Logger.warn("CacheManager", "set bulk submit failed: cid=" + cid);
      }
    } catch (Exception e) {
      Logger.warn("CacheManager", "set bulk err: cid=" + cid + ":" + e.getMessage());
    }
  }

  private static class BulkTask implements Runnable {
    private int cid;
    private Object value;
    private long expiredTime;
    private long setTime;

    /**
     * Filled once before the task is submitted; each submitBulk call creates a fresh task, so no
     * two writes share fields.
     */
    synchronized void update(int cid, Object value, long expiredTime, long setTime) {
      this.cid = cid;
      this.value = value;
      this.expiredTime = expiredTime;
      this.setTime = setTime;
    }

    @Override
    public void run() {
      CacheManager mgr = CacheManager.getInstance();
      try {
        // Memory gets null data and only timing here, because the value itself goes to the file.
        CacheEntry entry = (CacheEntry) mgr.memoryCache.get(this.cid);
        if (entry != null) {
          entry.update(null, expiredTime, setTime);
        } else {
          entry = new CacheEntry(null, expiredTime, setTime);
          mgr.memoryCache.put(this.cid, entry);
        }

        // App list cids keep their data in AppUtils; only the metadata is stored here
        if (this.cid != 1100 && this.cid != 1110) {
          // String.valueOf turns a null value into the text "null", which is then written as the
          // file content.
          mgr.saveFile(this.cid, String.valueOf(value), entry);
        }

        // Runs whether or not saveFile succeeded, so prefs always gets the metadata; for 1100 and
        // 1110 this is the only prefs write in the task.
        PrefsStore.getInstance().putString(String.valueOf(this.cid), entry.toMetaString());
      } catch (Exception e) {
        // If persisting throws, memory timing is still refreshed so the in-memory expiry matches
        // this write.
        try {
          CacheEntry entry = (CacheEntry) mgr.memoryCache.get(this.cid);
          if (entry != null) {
            entry.update(null, expiredTime, setTime);
          } else {
            entry = new CacheEntry(null, expiredTime, setTime);
            mgr.memoryCache.put(this.cid, entry);
          }
        } catch (Throwable tt) {
          Logger.warn("CacheManager", "fallback mem update err:" + this.cid + ":" + tt.getMessage());
        }
      }
    }
  }
  /**
   * An existing entry is mutated in place rather than replaced; prefs stores the full string, data
   * included, which getFromSp later parses back.
   */
  private void putMemoryAndSp(int cid, Object data, long exp, long setTime) {
    try {
      CacheEntry entry = (CacheEntry) memoryCache.get(cid);
      if (entry != null) {
        entry.update(data, exp, setTime);
      } else {
        entry = new CacheEntry(data, exp, setTime);
        memoryCache.put(cid, entry);
      }
      PrefsStore.getInstance().putString(String.valueOf(cid),
          entry.toFullString());
    } catch (Exception e) {
      Logger.warn("CacheManager", "sp+mem update err:" + cid + ":" + e.getMessage());
    }
  }

  /**
   * Nothing is persisted, so these values are lost when the process ends.
   */
  private void putMemoryOnly(int cid, Object data, long exp, long setTime) {
    try {
      CacheEntry entry = (CacheEntry) memoryCache.get(cid);
      if (entry != null) {
        entry.update(data, exp, setTime);
      } else {
        memoryCache.put(cid, new CacheEntry(data, exp, setTime));
      }
    } catch (Exception e) {
      Logger.warn("CacheManager", "mem update err:" + cid + ":" + e.getMessage());
    }
  }


  /**
   * Validity comes from the prefs metadata, not memory; when it has expired, the AppUtils copy is
   * cleared too, so list and metadata expire together.
   */
  private Object getValidAppList(int cid) {
    CacheEntry spEntry = readSpEntry(String.valueOf(cid));
    if (spEntry == null || !spEntry.isValid()) {
      Logger.warn("CacheManager", "al expired:" + cid);
      AppUtils.clearCache(String.valueOf(cid));
      return null;
    }
    List list = AppUtils.getCachedAppList(cid);
    if (list == null || list.isEmpty()) {
      Logger.warn("CacheManager", "c:" + cid + ", al=" + (list == null ? "null" : "empty"));
      return null;
    }
    CacheEntry entry = (CacheEntry) memoryCache
        .get(cid);
    if (entry != null) {
      // Memory is refreshed with the prefs timing but null data, since the list itself is served
      // from AppUtils.
      entry.update(null, spEntry.expireTime, spEntry.setTime);
    } else {
      memoryCache.put(cid, new CacheEntry(null,
          spEntry.expireTime, spEntry.setTime));
    }
    Logger.debug("CacheManager", "al valid:" + cid + ":" + list.size());
    return list;
  }

  /**
   * Reads the file before checking expiry, so an empty or missing file returns null without
   * touching prefs.
   */
  private Object getValidFile(int cid) {
    try {
      String filePath = FileStore.getCacheFilePath(cid);
      String content = FileStore.readFile(filePath);
      if (TextUtils.isEmpty(content)) {
        Logger.debug("CacheManager", "file empty:" + cid);
        return null;
      }
      CacheEntry spEntry = readSpEntry(String.valueOf(cid));
      // An expired entry removes both the file and its prefs key, so neither tier serves stale
      // data later.
      if (spEntry == null || !spEntry.isValid()) {
        FileStore.deleteFile(filePath);
        PrefsStore.getInstance().remove(String.valueOf(cid));
        Logger.debug("CacheManager", "file expired:" + cid);
        return null;
      }

      CacheEntry entry = (CacheEntry) memoryCache.get(cid);
      if (entry != null) {
        entry.update(content, spEntry.expireTime, spEntry.setTime);
      } else {
        memoryCache.put(cid, new CacheEntry(content,
            spEntry.expireTime, spEntry.setTime));
      }
      Logger.debug("CacheManager", "file valid:" + cid);
      return content;
    } catch (Throwable e) {
      Logger.warn("CacheManager", "file cache err:" + cid + ":" + e.getMessage());
      return null;
    }
  }

  public static class CacheConfig {
    public final int maxCountPerCid;
    public final boolean fileCacheEnabled;
    public final long defaultExpTime;

    public CacheConfig() {
      // Defaults: 60 per cid, file cache on, and a TTL of 259200000 ms, which is 72 hours.
      this(60, true, 259200000L);
    }

    public CacheConfig(int maxCountPerCid, boolean fileCache, long defaultExpTime) {
      // Caps the count at 100, so 150 becomes 100; values below 100, negatives included, pass
      // through unchanged.
      this.maxCountPerCid = Math.min(maxCountPerCid, 100);
      this.fileCacheEnabled = fileCache;
      this.defaultExpTime = defaultExpTime;
    }
  }

  /**
   * Returns the raw entry with no expiry check, unlike getFromMemory.
   */
  public CacheEntry getMemoryEntry(int cid) {
    return (CacheEntry) memoryCache.get(cid);
  }

  public Object getFromMemory(int cid) {
    try {
      CacheEntry entry = (CacheEntry) memoryCache.get(cid);
      // A missing entry just returns null; an expired one is also removed, and for the app list
      // cids their AppUtils copy is cleared.
      if (entry == null || !entry.isValid()) {
        if (entry != null && !entry.isValid()) {
          memoryCache.remove(cid);
          if (1100 == cid || 1110 == cid) {
            AppUtils.clearCache(String.valueOf(cid));
          }
        }
        return null;
      }
      // For 1100 and 1110 the memory entry only proves validity; the returned value is the
      // AppUtils list.
      if (1100 == cid || 1110 == cid) {
        List list = AppUtils.getCachedAppList(cid);
        if (StringUtils.isNotEmpty(list)) {
          Logger.debug("CacheManager", "get:" + cid + ":mem");
          return list;
        }
        return null;
      }
      Object data = entry.getData();
      if (StringUtils.isNotEmpty(data)) {
        Logger.debug("CacheManager", "get:" + cid + ":mem");
        return data;
      }
      return null;
    } catch (Exception e) {
      Logger.warn("CacheManager", "mem err:" + cid + ":" + e.getMessage());
      return null;
    }
  }

  public Object getFromSp(int cid) {
    try {
      CacheEntry entry = readSpEntry(String.valueOf(cid));
      // A missing, unparsable or expired entry removes the key, so the next read finds nothing to
      // parse.
      if (entry == null || !entry.isValid()) {
        PrefsStore.getInstance().remove(String.valueOf(cid));
        return null;
      }
      Object data = entry.getData();
      if (StringUtils.isNotEmpty(data)) {
        // The parsed entry replaces whatever memory held, so later getFromMemory calls hit without
        // reading prefs.
        memoryCache.put(cid, entry);
        Logger.debug("CacheManager", "get:" + cid + ":sp");
        return data;
      }
      return null;
    } catch (Exception e) {
      Logger.warn("CacheManager", "sp err:" + cid + ":" + e.getMessage());
      return null;
    }
  }

  public Object getFromFile(int cid) {
    try {
      // App list cids are checked against AppUtils, and all other cids against their cache file.
      Object raw = (cid == 1100 || cid == 1110)
          ? getValidAppList(cid)
          : getValidFile(cid);
      if (raw != null) {
        Logger.debug("CacheManager", "get:" + cid + ":file");
      } else {
        Logger.debug("CacheManager", "miss:" + cid + ":file");
      }
      return raw;
    } catch (Exception e) {
      Logger.warn("CacheManager", "file err:" + cid + ":" + e.getMessage());
      return null;
    }
  }

  /**
   * Returns null for a missing or empty string and for any parse failure, so callers only need a
   * null check.
   */
  private CacheEntry readSpEntry(String key) {
    try {
      String entryStr = PrefsStore.getInstance().getString(key, null);
      if (TextUtils.isEmpty(entryStr)) {
        return null;
      }
      return CacheEntry.parse(entryStr);
    } catch (Exception e) {
      Logger.warn("CacheManager", "read sp err:" + key + ":" + e.getMessage());
      return null;
    }
  }

  public void saveByType(int cid, Object data, int cacheType, long expTime, long setTime) {
    // Types 0, 1 and any unknown value go to memory plus prefs, type 2 to the background file
    // path, and types 3 and 4 to memory only.
    switch (cacheType) {
      case 0:
      case 1:
        putMemoryAndSp(cid, data, expTime, setTime);
        break;
      case 2:
        submitBulk(cid, data, expTime, setTime);
        break;
      case 3:
      case 4:
        putMemoryOnly(cid, data, expTime, setTime);
        break;
      default:
        putMemoryAndSp(cid, data, expTime, setTime);
        break;
    }
  }

  public void saveFile(int cid, String jsonStr, CacheEntry entry) {
    try {
      String filePath = FileStore.getCacheFilePath(cid);
      boolean saved = FileStore.writeFile(filePath, jsonStr);
      // Prefs metadata is written only when the file write succeeded and an entry was given.
      if (saved) {
        if (entry != null) {
          PrefsStore.getInstance().putString(String.valueOf(cid),
              entry.toMetaString());
          Logger.debug("CacheManager", "file saved:" + cid);
        }
      } else {
        Logger.warn("CacheManager", "file save failed:" + cid);
      }
    } catch (Exception e) {
      Logger.warn("CacheManager", "file save err:" + cid + ":" + e.getMessage());
    }
  }

  public void update(int cid, Object data) {
    try {
      // One timestamp is used for memory, prefs and file, so every tier computes the same expiry.
      long setTime = System.currentTimeMillis();

      int cacheType = CacheTypeResolver.getCacheType(cid);
      long expTime = resolveTtl(cid, config.defaultExpTime);

      // Type 0 returns here, skipping the metadata block below and the call to saveByType.
      if (cacheType == 0) {
        putMemoryAndSp(cid, data, expTime, setTime);
        return;
      }

      // For app lists on the background path, the metadata is written synchronously so readers see
      // a valid entry before BulkTask runs.
      if ((cid == 1100 || cid == 1110) && cacheType == 2) {
        CacheEntry entry = (CacheEntry) memoryCache
            .get(cid);
        if (entry != null) {
          entry.update(null, expTime, setTime);
        } else {
          memoryCache.put(cid,
              new CacheEntry(null, expTime, setTime));
        }
        PrefsStore.getInstance().putString(String.valueOf(cid),
            new CacheEntry(null, expTime, setTime).toMetaString());
      }

      saveByType(cid, data, cacheType, expTime, setTime);
    } catch (Exception e) {
      Logger.warn("CacheManager", "update cache err:" + cid + ":" + e.getMessage());
    }
  }

  /**
   * A missing config, a negative expire time or any exception gives the default; for example, -1
   * becomes 259200000 under the default config, while 0 is kept as 0.
   */
  private long resolveTtl(int cid, long defaultTtl) {
    try {
      CollectConfig info = ConfigManager.getInstance().getConfig(cid);
      if (info == null) {
        return defaultTtl;
      }
      long t = info.getExpireTime();
      return t < 0 ? defaultTtl : t;
    } catch (Exception e) {
      Logger.error("CacheManager", "exp err:" + cid, e);
      return defaultTtl;
    }
  }
}
