/*
 * Sets up the crash-report database. It builds the open helper from the given configuration,
 * tracks changes to the single crash_reports table, and lazily creates one shared DAO.
 * clearAllTables empties that table inside a transaction, then checkpoints and compacts the file.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import android.content.Context;

import com.moloco.sdk.acm.db.OpenHelperDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.bv2;
import unnamed.ef5;
import unnamed.eq5;
import unnamed.ff5;
import unnamed.hf5;
import unnamed.lr;
import unnamed.p01;
import unnamed.tm3;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CrashReportDb_Impl extends CrashReportDb {
  // Volatile, so a DAO assigned inside the lock in getDao is fully visible to threads that read it
  // without locking.
  public volatile CrashReportDao _crashReportDao;

  @Override
  public hf5 createOpenHelper(final p01 config) {
    final eq5 _openCallback = new eq5(config, new OpenHelperDelegate(this, 1), "547f3eceacee21c07afe841edb491b6d", "985845ad8db718101749b9b7ff800353");
    final Context context = config.a;
    final String name = config.b;
    final ff5 frameworkConfig = new ff5(context, name, _openCallback, false, false);
    return config.c.l(frameworkConfig);
  }

  @Override
  public bv2 createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<>(0);
    // Only crash_reports is tracked, and both maps are empty, so no shadow tables or views feed
    // into it.
    return new bv2(this, shadowTablesMap, _viewTables, "crash_reports");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread before any database work starts.
    super.assertNotMainThread();
    final ef5 _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.v("DELETE FROM `crash_reports`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.D0("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.L0()) {
        _db.v("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(CrashReportDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends lr>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends lr>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<tm3> getAutoMigrations(
      final Map<Class<? extends lr>, lr> autoMigrationSpecs) {
    // Returns an empty fixed-size list, and the specs map is ignored.
    final List<tm3> _autoMigrations = Arrays.asList(new tm3[0]);
    return _autoMigrations;
  }

  @Override
  public CrashReportDao getDao() {
    // Double-checked locking: once the DAO exists, the unlocked read skips synchronization, and
    // the second null check stops two threads from each building a CrashReportDao_Impl.
    if (_crashReportDao != null) {
      return _crashReportDao;
    } else {
      synchronized(this) {
        if(_crashReportDao == null) {
          _crashReportDao = new CrashReportDao_Impl(this);
        }
        return _crashReportDao;
      }
    }
  }
}
