/*
 * Keeps a bounded in-memory cache of mock services keyed by virt path, the first three segments of
 * a request path. On a miss, the loader looks up the deployment row, decrypts the project password
 * and rebuilds the Deployment with a no-op engine, returning its mock service. Eviction or
 * invalidation releases that service's project and posts a deletion message on the event bus. The
 * most recently constructed instance is published through getInstance, and in lazy-load mode cache
 * statistics are logged every hour.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.model.mock.GenericMockService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.event.ModelItemDeletionMessage;
import com.welvitro.servicev.core.engine.impl.NoopSvpEngine;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.db.EncryptionUtils;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.DeploymentBuilder;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class VirtCache {

	public static final String CACHE_LIMIT_ENV_VARIABLE = "VirtServerCacheLimit";
	private static final Logger LOG = LoggerFactory.getLogger(VirtCache.class);
	private static VirtCache instance;

	/**
	 * Matches three non-empty segments free of '/', '?' and '#'; e.g. "/a/b/c/d?x=1" yields
	 * "/a/b/c".
	 */
	private static Pattern PATH_PATTERN = Pattern.compile("/[^/?#]+/[^/?#]+/[^/?#]+");

	public static VirtCache getInstance() {
		return instance;
	}

	private LoadingCache<String, GenericMockService> mockServiceCache;
	private ConfigurationContainer configurationContainer;
	private final VirtStorage virtStorage;
	private final VirtBuilderRegistry virtBuilderRegistry;

	@Inject
	public VirtCache(final DeploymentDAO deploymentDAO, VirtStorage virtStorage, VirtBuilderRegistry virtBuilderRegistry,
					 ConfigurationContainer configurationContainer) {
		this.virtStorage = virtStorage;
		this.virtBuilderRegistry = virtBuilderRegistry;
		this.configurationContainer = configurationContainer;

		mockServiceCache = CacheBuilder.newBuilder()
				.maximumSize(getCacheLimit())
				.recordStats()
				.removalListener(((RemovalNotification<String, GenericMockService> notification) -> {
					LOG.info("Remove {}", notification.getKey());
					// Runs both on size eviction and on invalidate, releasing the project behind
					// the removed service.
					notification.getValue().getProject().release();
					EventBus.getEventBus().post(new ModelItemDeletionMessage(notification.getValue()));
				}))
				.build(new CacheLoader<String, GenericMockService>() {
					public GenericMockService load(String virtPath) {
						LOG.info("Load {}", virtPath);

						Map<String, Object> row = deploymentDAO.findVirtByVirtid(virtPath);
						if (row == null) {
							LOG.info("VirtId not found {}", virtPath);
							// A null from a Guava loader makes get throw InvalidCacheLoadException
							// and caches nothing, so the key is looked up again on the next
							// request.
							return null;
						}

						String deploymentID = String.valueOf(row.get("id"));
						// A deployment that fails to build also ends as null and is handled the
						// same way.
						return VirtCache.this.loadDeployment(deploymentID, row)
								.map((Deployment deployment) -> deployment.getVirt().getGenericMockService())
								.orElse(null);
					}


				});
		// getInstance returns null until a VirtCache has been constructed.
		instance = this;

		if (DeploymentResourceV2.shouldLazyLoadVirts()) {
			Timer timer = new Timer();
			long delay = 0; // delay for 0 sec.
			// 3,600,000 ms, one hour; the first run happens immediately.
			long period = 1000 * 60 * 60; // repeat every hour.
			timer.schedule(new CacheStatistics(), delay, period);
		}
	}
	private int getCacheLimit() {
		// Defaults to 1000 when the variable is unset; a non-numeric value throws
		// NumberFormatException during construction.
		return Integer.parseInt(StringUtils.defaultString(System.getenv(CACHE_LIMIT_ENV_VARIABLE), "1000"));
	}

	public void invalidate(String virtPath) {
		mockServiceCache.invalidate(virtPath);
	}

	private class CacheStatistics extends TimerTask {
		public void run() {
			CacheStats stats = mockServiceCache.stats();
			LOG.info("mockServiceCache statistics: size={}/{}, hitRate={}%, avgLoadTime={}ms, {}",
					mockServiceCache.size(), getCacheLimit(), (int)(stats.hitRate()*100), (int)(stats.averageLoadPenalty() / 1e6), stats);
		}
	}

	/**
	 * Returns null for unparseable paths, unknown virts and load errors alike, so callers cannot
	 * tell these cases apart.
	 */
	public GenericMockService getMockService(String pathInfo) {
		String virtPath = extractVirtPath(pathInfo);
		if (virtPath == null) {
			return null;
		}

		try {
			return mockServiceCache.get(virtPath);
		} catch (CacheLoader.InvalidCacheLoadException e) {
			return null;
		} catch (Exception e) {
			LOG.error("Error loading virt", e);
			return null;
		}
	}

	static String extractVirtPath(String pathInfo) {
		Matcher matcher = PATH_PATTERN.matcher(pathInfo);
		// lookingAt anchors at the start without requiring a full match, so extra segments are
		// allowed; paths with fewer than three segments give null.
		if (matcher.lookingAt()) {
			return matcher.group();
		}
		return null;
	}

	/**
	 * A null password column stays null, while other missing columns become the string "null". A
	 * failure in decryption or building is logged and turned into an empty Optional.
	 */
	private Optional<Deployment> loadDeployment(String deploymentID, Map<String, Object> row) {
		try {
			return Optional.of(buildDeployment(deploymentID,
					String.valueOf(row.get("virtid")),
					String.valueOf(row.get("userid")),
					String.valueOf(row.get("contenttype")),
					row.get("projectpassword") == null ? null : EncryptionUtils.decrypt(String.valueOf(row.get("projectpassword")))));
		} catch (Exception e) {
			LOG.info("Failed to load Virt with id {}, virtId {} - ignoring; {}", deploymentID, String.valueOf(row.get("virtid")), e.getMessage());
			return Optional.empty();
		}
	}

	private Deployment buildDeployment(String deploymentID, String virtID, String userID, String contentType, String projectPassword) throws Exception {
		return DeploymentBuilder
				.create()
				.deploymentID(deploymentID)
				.virtServerConfiguration(configurationContainer)
				.virtID(virtID)
				.userID(userID)
				.contentType(contentType)
				.projectPassword(projectPassword)
				.svpEngine(new NoopSvpEngine())
				.virtStorage(virtStorage)
				.virtBuilderRegistry(virtBuilderRegistry)
				.build();
	}


}
