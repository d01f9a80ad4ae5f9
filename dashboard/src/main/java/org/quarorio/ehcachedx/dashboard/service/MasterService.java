/*
 * Keeps the set of registered dashboard clients and fans REST calls out to them. registerClient
 * adds a client only after it echoes back a random challenge. The proxy and aggregation methods
 * call a named dashboard method over HTTP on every client, or on one chosen by address and port,
 * and pass each successful reply body to a ClientConnectionContentHandler that writes into the
 * caller's RestResponse. getAggregatedCacheNames merges plain-text name lists, and
 * getAggregatedSampledStatisticValues parses each client's XML and sums the statistics per client.
 * Clients are called one after another, and the first non-200 reply or I/O error stops the loop
 * with an exception.
 */
package org.quarorio.ehcachedx.dashboard.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.quarorio.ehcachedx.dashboard.rest.ResponseElement;
import org.quarorio.ehcachedx.dashboard.rest.ResponseType;
import org.quarorio.ehcachedx.dashboard.rest.RestMethod;
import org.quarorio.ehcachedx.dashboard.rest.RestRequest;
import org.quarorio.ehcachedx.dashboard.rest.RestResponse;
import org.quarorio.ehcachedx.dashboard.service.master.ClientInfo;
import org.quarorio.ehcachedx.dashboard.service.master.ProxiedRestMethodException;
import org.quarorio.ehcachedx.dashboard.util.DashboardRestProxy;
import org.quarorio.ehcachedx.dashboard.util.HttpUtils;
import org.quarorio.ehcachedx.dashboard.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MasterService {

  /**
   * Copy-on-write iteration works on a snapshot, so a client registered during a fan-out loop does
   * not disturb it.
   */
  private final Set<ClientInfo> clients = new CopyOnWriteArraySet<ClientInfo>();

  @RestMethod(required = { RestConstants.PARAM_ADDRESS, RestConstants.PARAM_PORT }, optional = { RestConstants.PARAM_NAME })
  public void registerClient(RestRequest request, RestResponse response) throws IOException {
    String clientAddress = request.getParameter(RestConstants.PARAM_ADDRESS);
    Integer clientPort = StringUtils.convertToInt(request.getParameter(RestConstants.PARAM_PORT));
    String clientName = request.getParameter(RestConstants.PARAM_NAME);

    try {
      Random rnd = new Random();
      // A fresh random long, as text, that the client must return exactly.
      String challenge = String.valueOf(rnd.nextLong());
      String content = DashboardRestProxy.checkClient(clientAddress, clientPort, challenge);
      // equals is called on the challenge, so a null reply counts as a mismatch rather than
      // throwing NullPointerException.
      if (challenge.equals(content)) {
        clients.add(new ClientInfo(clientAddress, clientPort.intValue(), clientName));
      } else {
        // Thrown inside the try, so it is wrapped below like any other I/O failure.
        throw new IOException("The client didn't answer with the challenge.");
      }
    } catch (IOException e) {
      // The wrapper adds the address and port, and initCause keeps the original failure.
      IOException e2 = new IOException("Error while registering client with address '" + clientAddress
          + "' and port '" + clientPort + "'");
      e2.initCause(e);
      throw e2;
    }
    
    response.ok();
  }

  @RestMethod
  public void listClients(RestResponse response) {
    // Each client element carries its name, address, port and display name.
    for (ClientInfo client : clients) {
      response.begin(RestConstants.ELEMENT_CLIENT).child(RestConstants.ELEMENT_NAME, client.getName())
          .child(RestConstants.ELEMENT_ADDRESS, client.getAddress()).child(RestConstants.ELEMENT_PORT, Integer.valueOf(client.getPort()))
          .child(RestConstants.ELEMENT_DISPLAY_NAME, client.getDisplayName()).end();
    }
  }

  @RestMethod
  public void countClients(RestResponse response) {
    response.value(clients.size());
  }

  @RestMethod
  public void getAggregatedCacheNames(RestRequest request, final RestResponse response) throws IOException, ProxiedRestMethodException {
    final SortedSet<String> cacheNames = new TreeSet<String>();
    // The TreeSet merges the lists from all clients, so a cache present on several clients appears
    // once, in sorted order. Each client is asked for a text reply, which is read one line per
    // name.
    callMethodOnAllClients("getCacheNames",
        request.getParametersAndValuesForResponseType(ResponseType.TXT), new ClientConnectionContentHandler() {
          public void handleConnectionContent(ClientInfo clientInfo, String content) throws IOException {
            StringReader stringReader = new StringReader(content);
            BufferedReader bufferedReader = new BufferedReader(stringReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
              String trimmedLine = line.trim();
              // Lines are trimmed, and blank lines are skipped so they never become empty names.
              if (trimmedLine.length() > 0) {
                cacheNames.add(trimmedLine);
              }
            }
          }
        });
    response.childType(RestConstants.ELEMENT_CACHE).children(cacheNames);
  }

  @RestMethod(required = { RestConstants.PARAM_NAME })
  public void getAggregatedSampledStatisticValues(RestRequest request, final RestResponse response) throws IOException, ProxiedRestMethodException {
    final String[] statisticNames = request.getParameterValues(RestConstants.PARAM_NAME);
    // Each client returns all its caches in XML, limited to the requested statistic names.
    callMethodOnAllClients("getAllCachesSampledStatisticValues",
        request.getParametersAndValuesForResponseType(ResponseType.XML), new ClientConnectionContentHandler() {
          public void handleConnectionContent(ClientInfo clientInfo, String content) throws IOException {
            // One client element per client, labelled with its display name.
            ResponseElement clientElement = response.begin(RestConstants.ELEMENT_CLIENT);
            clientElement.child(RestConstants.ELEMENT_NAME, clientInfo.getDisplayName());
            ResponseElement sampledStatisticValuesElement = clientElement.begin(RestConstants.ELEMENT_SAMPLED_STATISTIC_VALUES);
            try {
              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
              // the content comes from a remote client, so no document type declarations are accepted
              factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
              DocumentBuilder builder = factory.newDocumentBuilder();
              InputSource inputSource = new InputSource(new StringReader(content));
              Document document = builder.parse(inputSource);
              document.getDocumentElement().normalize();
              
              NodeList caches = document.getElementsByTagName(RestConstants.ELEMENT_CACHE);
              // cacheCount is the number of cache elements in this client's reply.
              sampledStatisticValuesElement.child(RestConstants.ELEMENT_CACHE_COUNT, Integer.valueOf(caches.getLength()));
              
              SortedMap<String, long[]> aggregatedStats = new TreeMap<String, long[]>();
              // Each requested name is seeded with 0, so it still appears when no cache reports
              // it. A one-slot long array is a mutable counter that is updated in place without
              // putting a new value back into the map.
              for (String statisticName : statisticNames) {
                aggregatedStats.put(statisticName, new long[] { 0L });
              }
              
              for (int i = 0; i < caches.getLength(); i++) {
                NodeList cacheChildren = caches.item(i).getChildNodes();
                for (int j = 0; j < cacheChildren.getLength(); j++) {
                  Node cacheChild = cacheChildren.item(j);
                  // Only element children named sampledStatisticValues are read; the node-type
                  // test skips whitespace text nodes.
                  if (Node.ELEMENT_NODE == cacheChild.getNodeType() && cacheChild.getNodeName().equals(RestConstants.ELEMENT_SAMPLED_STATISTIC_VALUES)) {
                    NodeList stats = cacheChild.getChildNodes();
                    for (int k = 0; k < stats.getLength(); k++) {
                      Node statItem = stats.item(k);
                      if (Node.ELEMENT_NODE == statItem.getNodeType()) {
                        String statName = statItem.getNodeName();
                        // Values are summed across this client's caches: two caches reporting 3
                        // and 4 for one statistic give 7. Non-numeric text throws here and is
                        // wrapped below.
                        long statValue = Long.parseLong(statItem.getTextContent());
                        long[] previousStatValue = aggregatedStats.get(statName);
                        previousStatValue[0] += statValue; // "previousStatValue" is a pointer to the array in the map
                      }
                    }
                  }
                }
              }
              
              // TreeMap order writes the statistics sorted by name.
              for (Map.Entry<String, long[]> statEntry : aggregatedStats.entrySet()) {
                sampledStatisticValuesElement.child(statEntry.getKey(), Long.valueOf(statEntry.getValue()[0]));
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
   * Forwards methodName with the request's parameters. Each reply is wrapped in a client element
   * with address, port, an optional name, and a response element holding the reply body, marked
   * with rawValue(true).
   */
  public void proxyMethod(String methodName, RestRequest request, final RestResponse response) throws ProxiedRestMethodException, IOException {
    ClientConnectionContentHandler handler = new ClientConnectionContentHandler() {
      public void handleConnectionContent(ClientInfo clientInfo, String content) {
        ResponseElement clientElement = response.begin(RestConstants.ELEMENT_CLIENT);
        clientElement.child(RestConstants.ELEMENT_ADDRESS, clientInfo.getAddress());
        clientElement.child(RestConstants.ELEMENT_PORT, Integer.valueOf(clientInfo.getPort()));
        if (clientInfo.hasName()) clientElement.child(RestConstants.ELEMENT_NAME, clientInfo.getName());
        clientElement.begin(RestConstants.ELEMENT_RESPONSE).value(content).rawValue(true).end();
        clientElement.end();
      }
    };
    
    String address = request.getParameter(RestConstants.PARAM_ADDRESS);
    String port = request.getParameter(RestConstants.PARAM_PORT);
    // One client is targeted only when both address and port are given; otherwise every client is
    // called.
    if (address == null || port == null) {
      callMethodOnAllClients(methodName, request.getParametersAndValues(), handler);
    } else {
      // A non-numeric port throws NumberFormatException. An unregistered address and port pair
      // gives an empty response with no error.
      ClientInfo client = findClient(address, Integer.valueOf(port));
      if (client != null) callMethodOnClient(client, methodName, request.getParametersAndValues(), handler);
    }
  }
  
  /**
   * Linear scan that returns the first client matching both address and port.
   */
  private ClientInfo findClient(String address, int port) {
    for (ClientInfo clientInfo : clients) {
      if (clientInfo.getAddress().equals(address) && clientInfo.getPort() == port) {
        return clientInfo;
      }
    }
    return null;
  }

  private void callMethodOnAllClients(String methodName, String[] parametersAndValues, ClientConnectionContentHandler handler)
      throws IOException, ProxiedRestMethodException {
    for (ClientInfo clientInfo : clients) {
      callMethodOnClient(clientInfo, methodName, parametersAndValues, handler);
    }
  }

  private void callMethodOnClient(ClientInfo clientInfo, String methodName, String[] parametersAndValues, ClientConnectionContentHandler handler)
      throws IOException, ProxiedRestMethodException {
    HttpURLConnection connection = HttpUtils.performHttpConnectionRequest(clientInfo.getAddress(), clientInfo
        .getPort(), DashboardRestProxy.dashboard(methodName), parametersAndValues);
    // Any non-200 status raises ProxiedRestMethodException carrying the reply body, and the
    // handler is not called for that client.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new ProxiedRestMethodException(HttpUtils.getConnectionContent(connection));
    }
    handler.handleConnectionContent(clientInfo, HttpUtils.getConnectionContent(connection));
  }
  
  /**
   * Callback that receives each client's successful reply body together with the client that sent
   * it.
   */
  private static abstract class ClientConnectionContentHandler {
    public abstract void handleConnectionContent(ClientInfo clientInfo, String content) throws IOException;
  }

}
