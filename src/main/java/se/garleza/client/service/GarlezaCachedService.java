/*
 * Wraps GarlezaService with an in-memory cache, so a repeated request made within a short time is
 * answered without calling the service again. Most getters build a string key and give getData a
 * Callable that runs the parent implementation. getData returns an already resolved promise on a
 * hit, and on a miss it loads the data and stores the value once it arrives. Associations are kept
 * separately, in a field that never expires. As a Guice singleton, one instance and its caches are
 * shared by everything that injects it.
 */
package se.garleza.client.service;

import android.content.Context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import se.garleza.client.service.helpers.GarlezaPromise;

@Singleton
public class GarlezaCachedService extends GarlezaService {

    /**
     * Cache for data
     */
    private final Cache<String, GarlezaValue> cache = CacheBuilder.newBuilder()
            .maximumSize(64)
            .expireAfterAccess(1, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<Object, Object>() {
                @Override
                public void onRemoval(RemovalNotification<Object, Object> notification) {
                    Log.d(GarlezaCachedService.this, "Removed from cache: " + notification.getKey());
                }
            })
            .build();


    /**
     * Kept outside the Guava cache, so it has no size limit or expiry. A null value means the
     * associations have not been loaded yet.
     */
    private JSONArray associationCache;

    @Inject
    public GarlezaCachedService(Context context, GarlezaServiceConnector connector) {
        super(context, connector);

        Log.i("GarlezaCachedService.GarlezaCachedService");
    }

    /**
     * A hit returns a new promise already resolved with the cached value. A miss calls loadService
     * and caches the value when the promise resolves. If that call throws, the result is a promise
     * holding the error.
     */
    private GarlezaPromise getData(final String cacheKey, Callable<GarlezaPromise> loadService) {
        GarlezaPromise promise;

        // First check the cache
        GarlezaValue cachedValue = cache.getIfPresent(cacheKey);

        try {
            // If not cached, get data from service
            if (cachedValue == null) {
                promise = loadService.call();

                // Once we get correct response, put it into the cache as well.
                promise.onResult(new Call<GarlezaValue>() {
                    @Override
                    public void call(GarlezaValue value) {
                        cache.put(cacheKey, value);
                    }
                });
            }
            // Otherwise just resolve from the cache
            else {
                promise = new GarlezaPromise();
                promise.setResult(cachedValue);
            }

        } catch (Exception e) {
            // If loading the data throws an exception, report it
            promise = new GarlezaPromise();
            promise.setError(e);
        }

        return promise;
    }

    @Override
    public GarlezaPromise getAboutGarleza() {
        return getData("about:garleza", new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                // The qualified super call runs the parent's uncached method. A plain
                // getAboutGarleza() here would dispatch back to this override and recurse without
                // end.
                return GarlezaCachedService.super.getAboutGarleza();
            }
        });
    }

    @Override
    public GarlezaPromise getUpcomingEvents() {
        return getData("upcoming:events", new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getUpcomingEvents();
            }
        });
    }

    @Override
    public GarlezaPromise getAssociations() {
        Log.i("GarlezaCachedService.getAssociations");

        // return cached association
        if (associationCache != null) {
            // Each hit builds a new promise and a new GarlezaValue around the same stored array.
            GarlezaPromise promise = new GarlezaPromise();
            promise.setResult(new GarlezaValue(associationCache));
            return promise;
        }

        // Otherwise retrieve it from the garleza service
        GarlezaPromise promise = super.getAssociations();

        // The field is filled only when the result arrives, after requireArray is called. Calls
        // made before then still go to the service.
        promise.onResult(new Call<GarlezaValue>() {
            @Override
            public void call(GarlezaValue value) {
                value.requireArray();
                associationCache = value.getArray();
            }
        });

        return promise;
    }

    @Override
    public GarlezaPromise getGroupTrainings(final String association) {
        // The key is a prefix plus the association, so "a1" gives "gt:a1". Each method uses its
        // own prefix, so different data for the same association never shares an entry.
        return getData("gt:" + association, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getGroupTrainings(association);
            }
        });
    }

    @Override
    public GarlezaPromise getTeamSports(final String association) {
        return getData("gteams:" + association, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getTeamSports(association);
            }
        });
    }

    @Override
    public GarlezaPromise getCompetitions(final String association, final String sport) {
        // For example, association "a1" with sport "x" gives "a1:x", which is cached under
        // "gc:a1:x".
        String key = association + ":" + sport;

        return getData("gc:" + key, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getCompetitions(association, sport);
            }
        });
    }

    @Override
    public GarlezaPromise getLeagueTable(final String association, final String competitionId) {
        // This method and the three after it key on association and competition ID alike. Only
        // their prefixes glt, gum, gpm and gts tell the entries apart, so "a1" with "42" gives
        // "glt:a1:42" here.
        String key = association + ":" + competitionId;
        return getData("glt:" + key, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getLeagueTable(association, competitionId);
            }
        });
    }

    @Override
    public GarlezaPromise getUpcomingMatches(final String association, final String competitionId) {
        String key = association + ":" + competitionId;
        return getData("gum:" + key, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getUpcomingMatches(association, competitionId);
            }
        });
    }

    @Override
    public GarlezaPromise getPlayedMatches(final String association, final String competitionId) {
        String key = association + ":" + competitionId;
        return getData("gpm:" + key, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getPlayedMatches(association, competitionId);
            }
        });
    }

    @Override
    public GarlezaPromise getTopScorers(final String association, final String competitionId) {
        String key = association + ":" + competitionId;
        // This is the last keyed method; like the others, it passes the parent's call to getData
        // unchanged.
        return getData("gts:" + key, new Callable<GarlezaPromise>() {
            @Override
            public GarlezaPromise call() throws Exception {
                return GarlezaCachedService.super.getTopScorers(association, competitionId);
            }
        });
    }

}
