/*
 * Tracks a registry of remote probes and serves REST methods that fan each request out over HTTP
 * to every registered probe (or to one), then merge the replies into a single RestResponse. Every
 * probe call goes through callMethodOnProbe, which hands a 200 body to a
 * ProbeConnectionContentHandler callback and throws ProxiedRestMethodException for any other
 * status. It also unregisters a probe that times out or cannot be reached. The aggregating methods
 * parse plain-text or XML bodies and sum, average, deduplicate or copy the values they find. The
 * stored user name and hashed password are sent as request parameters on the internal calls.
 */
package org.quarorio.ehcachedx.monitor.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.quarorio.ehcachedx.monitor.rest.ResponseElement;
import org.quarorio.ehcachedx.monitor.rest.ResponseType;
import org.quarorio.ehcachedx.monitor.rest.RestMethod;
import org.quarorio.ehcachedx.monitor.rest.RestRequest;
import org.quarorio.ehcachedx.monitor.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.cachemanager.SampledCacheStatistics;
import org.quarorio.ehcachedx.monitor.monitor.ProbeInfo;
import org.quarorio.ehcachedx.monitor.monitor.ProxiedRestMethodException;
import org.quarorio.ehcachedx.monitor.util.HttpUtils;
import org.quarorio.ehcachedx.monitor.util.RestProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerService {

	private static final Logger LOG = Logger.getLogger(ServerService.class.getName());

	/**
	 * Volatile so a value set by one thread is seen by the request threads that build probe
	 * parameter arrays and call isSecured.
	 */
	private volatile String userName;
	private volatile String hashedPassword;

	/**
	 * Copy-on-write: each loop below walks a snapshot, so a probe removed by callMethodOnProbe
	 * during a fan-out causes no ConcurrentModificationException, and iteration follows insertion
	 * order.
	 */
	private final Set<ProbeInfo> probes = new CopyOnWriteArraySet<ProbeInfo>();

	/**
	 * A probe equal to one already registered is not added again.
	 */
	public void addProbe(ProbeInfo probe) {
		probes.add(probe);
	}

	/**
	 * Pruning runs first so that probes which no longer answer are dropped before the list is
	 * built; a probe that answers with an error status aborts the listing with that error.
	 */
	@RestMethod
	public void listProbes(RestResponse response) throws IOException {
		validateAllProbes();
		// Copied into a TreeSet so the output follows ProbeInfo's natural ordering rather than
		// registration order.
		for (ProbeInfo probeInfo : new TreeSet<ProbeInfo>(probes)) {
			response.begin("probe").child("probeName", probeInfo.getProbeName())
					.child("address", probeInfo.getAddress()).child("port", probeInfo.getPort())
					.child("displayName", probeInfo.getDisplayName()).end();
		}
	}

	/**
	 * The count is taken after pruning, so it covers only probes that answered the version call.
	 */
	@RestMethod
	public void countProbes(RestResponse response) throws IOException {
		validateAllProbes();
		response.value(probes.size());
	}

	/**
	 * With no handler, only the response status matters: unreachable probes get removed and an
	 * error status throws.
	 */
	private void validateAllProbes() throws IOException {
		callMethodOnAllProbes("getVersion");
	}

	// Probe responses are parsed without DTD support so that no external entities get resolved
	private static DocumentBuilder createSecureDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any document carrying a DOCTYPE declaration now fails to parse instead of being
		// processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	@RestMethod
	public void getAggregatedCacheNames(final RestRequest request, final RestResponse response) throws IOException {
		// A TreeSet merges names that several probes report and sorts them: bodies "a\nb" and "b\n
		// c " give a, b, c.
		final SortedSet<String> cacheNames = new TreeSet<String>();
		callMethodOnAllProbes("probeGetCacheNames", request.getParametersAndValuesForResponseType(ResponseType.TXT),
				new ProbeConnectionContentHandler() {

					@Override
					public void handleConnectionContent(ProbeInfo probeInfo, String content) throws IOException {
						final StringReader stringReader = new StringReader(content);
						final BufferedReader bufferedReader = new BufferedReader(stringReader);
						String line;
						// Blank lines are skipped and surrounding whitespace is trimmed before a
						// name is kept.
						while ((line = bufferedReader.readLine()) != null) {
							String trimmedLine = line.trim();
							if (trimmedLine.length() > 0) {
								cacheNames.add(trimmedLine);
							}
						}
					}
				});
		response.childType("name").children(cacheNames);
	}

	/**
	 * Returns at most count keys across all probes, one probe element per key, querying probes in
	 * registration order.
	 */
	@RestMethod(required = { "cache", "count" })
	public void getAggregatedCacheKeys(final RestRequest request, final RestResponse response) throws IOException {
		// A non-numeric count throws NumberFormatException before any probe is called; zero or a
		// negative count returns nothing.
		final int count = Integer.parseInt(request.getParameter("count"));

		// A one-element array so the anonymous handler can increment the total shared across
		// probes.
		final int[] currentCount = { 0 };
		// Example with count 3: probe A holds 2 keys and yields both, probe B then yields 1 before
		// the inner break, and the check here stops before any further probe.
		for (final ProbeInfo probe : probes) {
			if (currentCount[0] >= count) {
				break;
			}
			callMethodOnProbe(probe, "probeGetCacheKeys", request.getParametersAndValuesForResponseType(ResponseType.TXT),
					new ProbeConnectionContentHandler() {

						@Override
						public void handleConnectionContent(ProbeInfo probeInfo, String content) throws IOException {
							final StringReader stringReader = new StringReader(content);
							final BufferedReader bufferedReader = new BufferedReader(stringReader);
							String line;
							while ((line = bufferedReader.readLine()) != null) {
								String trimmedLine = line.trim();
								if (trimmedLine.length() <= 0) {
									continue;
								}
								response.begin("probe").child("probeName", probeInfo.getProbeName())
										.child("address", probeInfo.getAddress())
										.child("port", probeInfo.getPort())
										.child("displayName", probeInfo.getDisplayName())
										.child("key", trimmedLine).end();
								// This break only leaves the line loop of the current probe's
								// body; the outer loop's check stops the remaining probes.
								if (++currentCount[0] >= count) {
									break;
								}
							}
						}
					});
		}
	}

	/**
	 * Writes one probe element per probe, with each requested statistic summed over all of that
	 * probe's caches, or averaged over them.
	 */
	@RestMethod(required = { "name" })
	public void getAggregatedSampledStatisticValuesPerProbe(final RestRequest request, final RestResponse response)
			throws IOException {
		final String[] statisticNames = request.getParameterValues("name");
		// Probes are written as they are handled, so if a later probe fails, the elements of
		// earlier probes are already in the response.
		callMethodOnAllProbes(
				"probeGetAllCachesSampledStatisticValues",
				request.getParametersAndValuesForResponseType(ResponseType.XML),
				new ProbeConnectionContentHandler() {

					@Override
					public void handleConnectionContent(final ProbeInfo probeInfo, String content) throws IOException {
						final ResponseElement probeElement = response.begin("probe");
						probeElement.child("address", probeInfo.getAddress());
						probeElement.child("port", Integer.valueOf(probeInfo.getPort()));
						probeElement.child("probeName", probeInfo.getProbeName());
						probeElement.child("displayName", probeInfo.getDisplayName());

						// These nested calls reuse the stored credentials, not the incoming
						// request's parameters. If one of them times out, the probe is
						// unregistered and its child is silently left out while parsing still goes
						// on.
						callMethodOnProbe(probeInfo, "probeGetReplicationMode",
								new String[] { "format", ResponseType.TXT.name(), "user", userName, "password", hashedPassword },
								new ProbeConnectionContentHandler() {

									@Override
									public void handleConnectionContent(ProbeInfo probeInfo, String content)
											throws IOException {
										probeElement.child("replicationMode", content);
									}
								});
						callMethodOnProbe(probeInfo, "probeGetCacheManagerName",
								new String[] { "format", ResponseType.TXT.name(), "user", userName, "password", hashedPassword },
								new ProbeConnectionContentHandler() {

									@Override
									public void handleConnectionContent(ProbeInfo probeInfo, String content)
											throws IOException {
										probeElement.child("cacheManagerName", content);
									}
								});

						// Opened before parsing, but ended only when the parse succeeds; on an
						// exception the catch rethrows first.
						final ResponseElement sampledStatisticValuesElement = probeElement
								.begin("sampledStatisticValues");
						try {
							DocumentBuilder builder = createSecureDocumentBuilder();
							InputSource inputSource = new InputSource(new StringReader(content));
							Document document = builder.parse(inputSource);
							document.getDocumentElement().normalize();
							NodeList caches = document.getElementsByTagName("cache");
							sampledStatisticValuesElement.child("cacheCount", caches.getLength());
							// Every requested name starts at zero, so a statistic that no cache
							// reports is written as 0. The TreeMap writes the names in sorted
							// order.
							final SortedMap<String, long[]> aggregatedStats = new TreeMap<String, long[]>();
							for (String statisticName : statisticNames) {
								aggregatedStats.put(statisticName, new long[] { 0 });
							}
							// Only sampledStatisticValues children of each cache element are
							// summed; other children are ignored.
							for (int i = 0; i < caches.getLength(); i++) {
								NodeList cacheChildren = caches.item(i).getChildNodes();
								for (int j = 0; j < cacheChildren.getLength(); j++) {
									Node cacheChild = cacheChildren.item(j);
									if (Node.ELEMENT_NODE == cacheChild.getNodeType()
											&& cacheChild.getNodeName().equals("sampledStatisticValues")) {
										NodeList stats = cacheChild.getChildNodes();
										for (int k = 0; k < stats.getLength(); k++) {
											Node statItem = stats.item(k);
											if (Node.ELEMENT_NODE == statItem.getNodeType()) {
												String statName = statItem.getNodeName();
												// Non-numeric text in a statistic element makes
												// parseLong throw, which is rewrapped below as the
												// probe's error.
												long statValue = Long.parseLong(statItem.getTextContent());
												long[] previousStatValue = aggregatedStats.get(statName);
												// A statistic element whose name was not requested
												// has no entry in the map, so this throws and the
												// whole probe's response fails as its error.
												previousStatValue[0] += statValue;
											}
										}
									}
								}
							}
							for (Map.Entry<String, long[]> statEntry : aggregatedStats.entrySet()) {
								// valueOf throws IllegalArgumentException for a requested name
								// that is not a Name constant; the catch below rewraps it. The
								// cache-count check keeps a probe with no caches from dividing by
								// zero.
								if (SampledCacheStatistics.Name.valueOf(statEntry.getKey()).isAverage()
										&& caches.getLength() > 0) {
									// Integer division truncates: two caches reporting 40 and 61
									// give 101 / 2 = 50.
									statEntry.getValue()[0] /= caches.getLength();
								}
								sampledStatisticValuesElement.child(statEntry.getKey(),
										Long.valueOf(statEntry.getValue()[0]));
							}
						} catch (Exception e) {
							// Parser and number errors reach the caller as the probe's error;
							// callMethodOnProbe keeps the probe, which did answer.
							throw new ProxiedRestMethodException(e.toString(), e);
						}
						sampledStatisticValuesElement.end();
						probeElement.end();
					}
				});
	}

	/**
	 * Merges statistics by cache name across all probes, optionally only for one cache, and
	 * averages per cache over the number of probes that reported it.
	 */
	@RestMethod(required = { "name" }, optional = { "cache" })
	public void getAggregatedSampledStatisticValuesPerCache(final RestRequest request, final RestResponse response)
			throws IOException {
		final String[] statisticNames = request.getParameterValues("name");
		final String targetedCacheName = request.getParameter("cache");
		// Sorted by cache name so the caches are written in alphabetical order; each inner map
		// holds one running sum per requested statistic.
		final SortedMap<String, Map<String, long[]>> aggregatedStatsMap = new TreeMap<String, Map<String, long[]>>();
		// Counts how many probe reports named each cache; a key is added together with its
		// aggregatedStatsMap entry, so each count is at least 1.
		final Map<String, long[]> cacheCounts = new HashMap<String, long[]>();
		callMethodOnAllProbes(
				"probeGetAllCachesSampledStatisticValues",
				request.getParametersAndValuesForResponseType(ResponseType.XML),
				new ProbeConnectionContentHandler() {

					@Override
					public void handleConnectionContent(ProbeInfo probeInfo, String content) throws IOException {
						try {
							DocumentBuilder builder = createSecureDocumentBuilder();
							InputSource inputSource = new InputSource(new StringReader(content));
							Document document = builder.parse(inputSource);
							document.getDocumentElement().normalize();
							NodeList caches = document.getElementsByTagName("cache");
							for (int i = 0; i < caches.getLength(); i++) {
								// Reset for every cache element: statistics are only added after
								// this cache's name has been read and accepted. A
								// sampledStatisticValues before the name, or for a filtered-out
								// cache, is skipped.
								Map<String, long[]> aggregatedStats = null;
								String cacheName = null;
								NodeList cacheChildren = caches.item(i).getChildNodes();
								for (int j = 0; j < cacheChildren.getLength(); j++) {
									Node cacheChild = cacheChildren.item(j);
									if (Node.ELEMENT_NODE == cacheChild.getNodeType()) {
										if ("name".equals(cacheChild.getNodeName())) {
											cacheName = cacheChild.getTextContent();
											// A null targetedCacheName means that no cache
											// parameter was given, and every cache is accepted.
											if ((null == targetedCacheName) || targetedCacheName.equals(cacheName)) {
												long[] previousCacheCount = cacheCounts.get(cacheName);
												if (null == previousCacheCount) {
													previousCacheCount = new long[] { 0 };
													cacheCounts.put(cacheName, previousCacheCount);
												}
												// A cache reported twice in one probe's document is
												// counted twice.
												previousCacheCount[0]++;
												aggregatedStats = aggregatedStatsMap.get(cacheName);
												if (null == aggregatedStats) {
													aggregatedStats = new HashMap<String, long[]>();
													for (String statisticName : statisticNames) {
														aggregatedStats.put(statisticName, new long[] { 0 });
													}
													aggregatedStatsMap.put(cacheName, aggregatedStats);
												}
											}
										} else if ((aggregatedStats != null)
												&& "sampledStatisticValues".equals(cacheChild.getNodeName())) {
											NodeList stats = cacheChild.getChildNodes();
											for (int k = 0; k < stats.getLength(); k++) {
												Node statItem = stats.item(k);
												if (Node.ELEMENT_NODE == statItem.getNodeType()) {
													String statName = statItem.getNodeName();
													long statValue = Long.parseLong(statItem.getTextContent());
													long[] previousStatValue = aggregatedStats.get(statName);
													previousStatValue[0] += statValue;
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {
							throw new ProxiedRestMethodException(e.toString(), e);
						}
					}
				});

		// Runs after all probes have answered; if any handler threw, the exception has already
		// left the method and nothing is written.
		for (Map.Entry<String, Map<String, long[]>> entry : aggregatedStatsMap.entrySet()) {
			for (Map.Entry<String, long[]> statEntry : entry.getValue().entrySet()) {
				// Example: cache c on two probes reporting 10 and 20 for an average statistic sums
				// to 30, divided by a count of 2, giving 15. Other statistics stay summed.
				if (SampledCacheStatistics.Name.valueOf(statEntry.getKey()).isAverage()) {
					statEntry.getValue()[0] /= cacheCounts.get(entry.getKey())[0];
				}
			}
			ResponseElement cacheElement = response.begin("cache");
			cacheElement.child("name", entry.getKey());
			// The count of reports is written under the name cacheManagerCount.
			cacheElement.child("cacheManagerCount", cacheCounts.get(entry.getKey())[0]);
			ResponseElement sampledStatisticValuesElement = cacheElement.begin("sampledStatisticValues");
			// The inner map is a HashMap, so the statistic children are not written in any fixed
			// order.
			for (Map.Entry<String, long[]> statEntry : entry.getValue().entrySet()) {
				sampledStatisticValuesElement.child(statEntry.getKey(), Long.valueOf(statEntry.getValue()[0]));
			}
			sampledStatisticValuesElement.end();
			cacheElement.end();
		}
	}

	/**
	 * Copies every configuration value of every cache, as text, without merging: each probe/cache
	 * pair gives its own cache element.
	 */
	@RestMethod()
	public void getAggregatedConfigValuesPerCache(final RestRequest request, final RestResponse response)
			throws IOException {
		callMethodOnAllProbes(
				"probeGetAllCachesConfigAllValues",
				request.getParametersAndValuesForResponseType(ResponseType.XML),
				new ProbeConnectionContentHandler() {

					@Override
					public void handleConnectionContent(ProbeInfo probeInfo, String content) throws IOException {
						try {
							DocumentBuilder builder = createSecureDocumentBuilder();
							InputSource inputSource = new InputSource(new StringReader(content));
							Document document = builder.parse(inputSource);
							document.getDocumentElement().normalize();
							NodeList caches = document.getElementsByTagName("cache");
							for (int i = 0; i < caches.getLength(); i++) {
								// Set when the cache's name element is read; configValues children
								// are then added under it, so the name must come first.
								ResponseElement configValues = null;
								NodeList cacheChildren = caches.item(i).getChildNodes();
								for (int j = 0; j < cacheChildren.getLength(); j++) {
									Node cacheChild = cacheChildren.item(j);
									if (Node.ELEMENT_NODE == cacheChild.getNodeType()) {
										if ("name".equals(cacheChild.getNodeName())) {
											String cacheName = cacheChild.getTextContent();
											// The probe's name is written twice, under probeName
											// and under name.
											ResponseElement cacheElement = response.begin("cache");
											cacheElement.child("name", cacheName);
											ResponseElement probeElement = cacheElement.begin("probe");
											probeElement.child("address", probeInfo.getAddress());
											probeElement.child("port", Integer.valueOf(probeInfo.getPort()));
											probeElement.child("probeName", probeInfo.getProbeName());
											probeElement.child("name", probeInfo.getProbeName());
											probeElement.child("displayName", probeInfo.getDisplayName());
											configValues = probeElement.begin("configValues");
										} else if ("configValues".equals(cacheChild.getNodeName())) {
											NodeList configs = cacheChild.getChildNodes();
											for (int k = 0; k < configs.getLength(); k++) {
												Node configItem = configs.item(k);
												if (Node.ELEMENT_NODE == configItem.getNodeType()) {
													String configName = configItem.getNodeName();
													String configValue = configItem.getTextContent();
													configValues.child(configName, configValue);
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {
							throw new ProxiedRestMethodException(e.toString(), e);
						}
					}
				});
	}

	/**
	 * Forwards an arbitrary method name to one probe (when the address and port parameters are
	 * both given) or to all of them, wrapping each body under a probe element.
	 */
	public void proxyMethod(String methodName, final RestRequest request, final RestResponse response)
			throws IOException {
		ProbeConnectionContentHandler handler = new ProbeConnectionContentHandler() {

			@Override
			public void handleConnectionContent(ProbeInfo probeInfo, String content) {
				ResponseElement probeElement = response.begin("probe");
				probeElement.child("address", probeInfo.getAddress());
				probeElement.child("port", Integer.valueOf(probeInfo.getPort()));
				probeElement.child("probeName", probeInfo.getProbeName());
				probeElement.child("displayName", probeInfo.getDisplayName());
				// The body is passed through unparsed as the value of a response element with
				// rawValue(true) set.
				probeElement.begin("response").value(content).rawValue(true).end();
				probeElement.end();
			}

		};

		final String address = request.getParameter("address");
		final String port = request.getParameter("port");
		// The request's parameters are forwarded exactly as given; unlike the aggregating methods,
		// no format is substituted.
		if (address != null && port != null) {
			// A non-numeric port throws NumberFormatException here.
			ProbeInfo probe = findProbe(address, Integer.valueOf(port));
			// An address and port matching no registered probe produce an empty response rather
			// than an error.
			if (probe != null) {
				callMethodOnProbe(probe, methodName, request.getParametersAndValues(), handler);
			}
		} else {
			callMethodOnAllProbes(methodName, request.getParametersAndValues(), handler);
		}
	}

	/**
	 * Linear scan with exact string comparison of the address; returns the first match, or null
	 * when none matches.
	 */
	private ProbeInfo findProbe(final String address, final int port) {
		for (ProbeInfo probe : probes) {
			if (probe.getAddress().equals(address) && probe.getPort() == port) {
				return probe;
			}
		}
		return null;
	}

	/**
	 * Sends only the stored credentials, as alternating name/value entries, the same layout used
	 * by the other parameter arrays.
	 */
	private void callMethodOnAllProbes(String methodName) throws IOException {
		callMethodOnAllProbes(methodName, new String[] { "user", userName, "password", hashedPassword }, null);
	}

	private void callMethodOnAllProbes(String methodName, String[] parametersAndValues,
			ProbeConnectionContentHandler handler) throws IOException {
		for (ProbeInfo probe : probes) {
			callMethodOnProbe(probe, methodName, parametersAndValues, handler);
		}
	}

	/**
	 * Returns normally both on success and when the probe is dropped for a connection failure, so
	 * a fan-out goes on with the next probe.
	 */
	private void callMethodOnProbe(ProbeInfo probe, String methodName, String[] parametersAndValues,
			ProbeConnectionContentHandler handler) throws IOException {
		try {
			// The method name is passed through RestProxy.prefix before it is used as the request
			// path.
			HttpURLConnection connection = HttpUtils.performHttpConnectionRequest(probe.getAddress(), probe.getPort(),
					RestProxy.prefix(methodName), parametersAndValues);
			// Only HTTP 200 reaches the handler; the handler then gets the whole body as one
			// string.
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				if (handler != null) {
					handler.handleConnectionContent(probe, HttpUtils.getConnectionContent(connection));
				}
				break;
			default:
				// Any other status turns the body the probe sent into the exception message.
				throw new ProxiedRestMethodException(HttpUtils.getConnectionContent(connection));
			}
		} catch (ProxiedRestMethodException e) {
			// The probe answered, with an error: the caller gets it and the probe stays registered.
			throw e;
		} catch (SocketTimeoutException e) {
			// Must stay ahead of the IOException catch, since SocketTimeoutException is a subclass
			// of it. The contains check keeps a probe already removed by another thread from being
			// logged twice.
			if (probes.contains(probe)) {
				LOG.warning("The connection to the probe '" + probe + "' timed out after "
						+ HttpUtils.getConnectionTimeoutSeconds()
						+ " seconds, it's removed from the collection of registered probes.");
				probes.remove(probe);
			}
		} catch (IOException e) {
			// Any IOException a handler throws lands here too, unless it is a
			// ProxiedRestMethodException, and it unregisters the probe.
			if (probes.contains(probe)) {
				LOG.warning("The connection to the probe '" + probe
						+ "' was not possible, it's removed from the collection of registered probes.");
				probes.remove(probe);
			}
		}
	}

	/**
	 * Callback for a probe's successful reply: receives the probe and its full body, and may throw
	 * IOException to abort the fan-out.
	 */
	private static abstract class ProbeConnectionContentHandler {

		public abstract void handleConnectionContent(ProbeInfo probeInfo, String content) throws IOException;

	}

	public String getUserName() {
		return userName;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setHashedPassword(String hashedPassword) {
		this.hashedPassword = hashedPassword;
	}

	/**
	 * True only when both credentials have been set.
	 */
	public boolean isSecured() {
		return userName != null && hashedPassword != null;
	}

}
