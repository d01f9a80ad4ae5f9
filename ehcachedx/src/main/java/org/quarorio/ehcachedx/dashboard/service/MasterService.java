/*
 * Keeps a registry of probe clients that passed a random-challenge check and forwards REST calls
 * to them over HTTP. registerClient adds a ProbeInfo to a sorted concurrent set. proxyMethod and
 * the aggregation methods walk that set through callMethodOnAllClients, which calls
 * callMethodOnClient for each client and passes each successful body to a
 * ClientConnectionContentHandler callback. The callbacks either embed the raw body per client,
 * merge cache names into one sorted set, or parse XML and sum statistics per client. A non-200
 * reply from any client raises ProxiedRestMethodException and stops the walk, so later clients are
 * not called.
 */
package org.quarorio.ehcachedx.dashboard.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.quarorio.ehcachedx.dashboard.rest.ResponseElement;
import org.quarorio.ehcachedx.dashboard.rest.ResponseType;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.master.ProxiedRestMethodException;
import org.quarorio.ehcachedx.dashboard.util.DashboardRestProxy;
import org.quarorio.ehcachedx.dashboard.util.HttpUtils;
import org.quarorio.ehcachedx.monitor.monitor.ProbeInfo;
import org.quarorio.ehcachedx.monitor.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MasterService {

    /**
     * ConcurrentSkipListSet needs ProbeInfo to be comparable and uses that ordering for iteration
     * order and for detecting duplicates. Iterating while registrations add entries does not throw
     * ConcurrentModificationException.
     */
    private final SortedSet<ProbeInfo> clients = new ConcurrentSkipListSet<ProbeInfo>();

    /**
     * A fresh SecureRandom long is sent as a challenge, and the client is added only if the
     * returned content equals it exactly. Any IOException, including the mismatch, is rethrown
     * wrapped with the address and port, so ok is written only on success. The optional name may
     * be null.
     */
    @RestMethod(required = {"address", "port"}, optional = "name")
    public void registerClient(RestRequest request, RestResponse response) throws IOException {
        String clientAddress = request.getParameter("address");
        Integer clientPort = StringUtils.convertToInt(request.getParameter("port"));
        String clientName = request.getParameter("name");
        try {
            Random rnd = new SecureRandom();
            String challenge = String.valueOf(rnd.nextLong());
            String content = DashboardRestProxy.checkClient(clientAddress, clientPort, challenge);
            if (challenge.equals(content)) {
                clients.add(new ProbeInfo(clientAddress, clientPort, clientName, null));
            } else {
                throw new IOException("The client didn't answer with the challenge.");
            }
        } catch (IOException e) {
            IOException e2 = new IOException("Error while registering client with address '" + clientAddress + "' and port '" + clientPort + "'");
            e2.initCause(e);
            throw e2;
        }
        response.ok();
    }

    /**
     * Writes one client element per registered client in set order. Each element is closed by the
     * chained end call.
     */
    @RestMethod
    public void listClients(RestResponse response) {
        for (ProbeInfo client : clients) {
            response.begin("client").
                child("name", client.getProbeName()).
                child("address", client.getAddress()).
                child("port", client.getPort()).
                child("displayName", client.getDisplayName()).
            end();
        }
    }

    @RestMethod
    public void countClients(RestResponse response) {
        response.value(clients.size());
    }

    /**
     * Asks each client for getCacheNames as text and treats each trimmed non-blank line as one
     * name. The TreeSet merges names across clients, so clients answering a, b and b, c give a, b,
     * c.
     */
    @RestMethod
    public void getAggregatedCacheNames(RestRequest request, RestResponse response) throws IOException, ProxiedRestMethodException {
        final SortedSet<String> cacheNames = new TreeSet<String>();
        callMethodOnAllClients("getCacheNames", request.getParametersAndValuesForResponseType(ResponseType.TXT), new ClientConnectionContentHandler() {
            @Override
            public void handleConnectionContent(ProbeInfo clientInfo, String content) throws IOException {
                StringReader stringReader = new StringReader(content);
                BufferedReader bufferedReader = new BufferedReader(stringReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String trimmedLine = line.trim();
                    if (trimmedLine.length() > 0) {
                        cacheNames.add(trimmedLine);
                    }
                }
            }
        });
        response.childType("cache").children(cacheNames);
    }

    /**
     * Forwards the request's parameters, including the name values, to each client's
     * getAllCachesSampledStatisticValues as XML. The reply holds one client element per client.
     */
    @RestMethod(required = "name")
    public void getAggregatedSampledStatisticValues(RestRequest request, final RestResponse response) throws IOException, ProxiedRestMethodException {
        final String[] statisticNames = request.getParameterValues("name");
        callMethodOnAllClients("getAllCachesSampledStatisticValues", request.getParametersAndValuesForResponseType(ResponseType.XML), new ClientConnectionContentHandler() {
            @Override
            public void handleConnectionContent(ProbeInfo clientInfo, String content) throws IOException {
                ResponseElement clientElement = response.begin("client");
                clientElement.child("name", clientInfo.getDisplayName());
                ResponseElement sampledStatisticValuesElement = clientElement.begin("sampledStatisticValues");
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // client responses are untrusted, so no DTDs or external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource inputSource = new InputSource(new StringReader(content));
                    Document document = builder.parse(inputSource);
                    document.getDocumentElement().normalize();
                    NodeList caches = document.getElementsByTagName("cache");
                    // Reports how many cache elements this client's reply contained.
                    sampledStatisticValuesElement.child("cacheCount", caches.getLength());
                    // Each requested statistic starts at zero, so it appears in the output even
                    // when no cache reports it. The one-element long array lets the sum be updated
                    // in place through the map without putting the value back. The TreeMap writes
                    // the statistics in alphabetical order.
                    SortedMap<String, long[]> aggregatedStats = new TreeMap<String, long[]>();
                    for (String statisticName : statisticNames) {
                        aggregatedStats.put(statisticName, new long[] { 0L });
                    }
                    // Sums each statistic over this client's caches only, not across clients; e.g.
                    // two caches reporting 3 and 4 for one statistic give 7 for that client.
                    for (int i = 0; i < caches.getLength(); i++) {
                        NodeList cacheChildren = caches.item(i).getChildNodes();
                        for (int j = 0; j < cacheChildren.getLength(); j++) {
                            Node cacheChild = cacheChildren.item(j);
                            if (Node.ELEMENT_NODE == cacheChild.getNodeType() && cacheChild.getNodeName().equals("sampledStatisticValues")) {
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
                    for (Map.Entry<String, long[]> statEntry : aggregatedStats.entrySet()) {
                        sampledStatisticValuesElement.child(statEntry.getKey(), statEntry.getValue()[0]);
                    }
                } catch (Exception e) {
                    IOException e2 = new IOException();
                    e2.initCause(e);
                    throw e2;
                }
                sampledStatisticValuesElement.end();
                clientElement.end();
            }
        });
    }

    /**
     * Calls methodName on one or all clients with the request's own parameters. Each reply is
     * wrapped in a client element carrying address, port and, if present, the probe name. The body
     * is placed unchanged under a response child flagged rawValue(true).
     */
    public void proxyMethod(String methodName, RestRequest request, final RestResponse response) throws ProxiedRestMethodException, IOException {
        ClientConnectionContentHandler handler = new ClientConnectionContentHandler() {
            @Override
            public void handleConnectionContent(ProbeInfo clientInfo, String content) {
                ResponseElement clientElement = response.begin("client");
                clientElement.child("address", clientInfo.getAddress());
                clientElement.child("port", clientInfo.getPort());
                if (clientInfo.hasProbeName()) {
                    clientElement.child("name", clientInfo.getProbeName());
                }
                clientElement.begin("response").value(content).rawValue(true).end();
                clientElement.end();
            }
        };
        String address = request.getParameter("address");
        String port = request.getParameter("port");
        // When both address and port are given, only the matching registered client is called; if
        // none matches, nothing is called or written. A non-numeric port makes Integer.valueOf
        // throw NumberFormatException.
        if (address != null && port != null) {
            ProbeInfo client = findClient(address, Integer.valueOf(port));
            if (client != null) {
                callMethodOnClient(client, methodName, request.getParametersAndValues(), handler);
            }
        } else {
            callMethodOnAllClients(methodName, request.getParametersAndValues(), handler);
        }
    }

    /**
     * Linear scan comparing the address string exactly and the port numerically; returns null when
     * nothing matches.
     */
    private ProbeInfo findClient(String address, int port) {
        for (ProbeInfo clientInfo : clients) {
            if (clientInfo.getAddress().equals(address) && clientInfo.getPort() == port) {
                return clientInfo;
            }
        }
        return null;
    }

    private void callMethodOnAllClients(String methodName, String[] parametersAndValues, ClientConnectionContentHandler handler) throws IOException, ProxiedRestMethodException {
        for (ProbeInfo clientInfo : clients) {
            callMethodOnClient(clientInfo, methodName, parametersAndValues, handler);
        }
    }

    /**
     * A non-200 status turns the body into the exception message, so the handler sees only
     * successful bodies.
     */
    private void callMethodOnClient(ProbeInfo clientInfo, String methodName, String[] parametersAndValues, ClientConnectionContentHandler handler) throws IOException, ProxiedRestMethodException {
        HttpURLConnection connection = HttpUtils.performHttpConnectionRequest(clientInfo.getAddress(), clientInfo.getPort(), DashboardRestProxy.dashboard(methodName), parametersAndValues);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ProxiedRestMethodException(HttpUtils.getConnectionContent(connection));
        }
        handler.handleConnectionContent(clientInfo, HttpUtils.getConnectionContent(connection));
    }

    /**
     * Callback that receives each client together with that client's full response body.
     */
    private static abstract class ClientConnectionContentHandler {
        public abstract void handleConnectionContent(ProbeInfo clientInfo, String content) throws IOException;
    }

}
