/*
 * Stand-in for the ad exchanges and the auction server that the kit talks to (the Facebook,
 * Tapjoy and Chartboost bid URLs, a remote auction server, the notify and logging URLs), none of
 * which can be reached here. It is a small HTTP server on loopback, started in-process by the
 * tests and the example, and reached only through the kit's configuration.
 *
 * - A POST of an openRTB bid request (a JSON body with "imp") to a path with a price answers an
 *   openRTB bid at that price; to a path without one, 204 with no body.
 * - POST /bks/auction answers a remote auction: a bid for each bidder in "bidder_data" whose
 *   remote name has a price, and notification data.
 * - Anything else answers 200 with no body.
 * Every request is recorded.
 */
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInExchange {

  /** One request the exchange received. */
  public static class Request {
    public final String method;
    public final String path;
    public final String body;

    Request(String method, String path, String body) {
      this.method = method;
      this.path = path;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path + (body.isEmpty() ? "" : " " + body);
    }
  }

  private final HttpServer mServer;
  private final Map<String, Double> mPrices = new ConcurrentHashMap<>();
  private final List<Request> mRequests = new ArrayList<>();

  private StandInExchange(HttpServer server) {
    mServer = server;
  }

  public static StandInExchange start() throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    final StandInExchange exchange = new StandInExchange(server);
    server.createContext("/", exchange::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return exchange;
  }

  public void stop() {
    mServer.stop(0);
  }

  /** The URL of a path on this exchange, e.g. url("/facebook/bid"). */
  public String url(String path) {
    InetSocketAddress address = mServer.getAddress();
    return "http://" + address.getHostString() + ":" + address.getPort() + path;
  }

  /** Sets the price (CPM in dollars) bid at a path, or by a bidder's remote name. */
  public void setPrice(String pathOrRemoteName, double price) {
    mPrices.put(pathOrRemoteName, price);
  }

  public void clearPrices() {
    mPrices.clear();
  }

  public List<Request> requests() {
    synchronized (mRequests) {
      return new ArrayList<>(mRequests);
    }
  }

  private void handle(HttpExchange http) throws IOException {
    String path = http.getRequestURI().toString();
    String body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized (mRequests) {
      mRequests.add(new Request(http.getRequestMethod(), path, body));
    }
    try {
      JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
      if (path.equals("/bks/auction")) {
        respond(http, 200, remoteAuction(request));
      } else if (request.has("imp")) {
        Double price = mPrices.get(path);
        respond(http, price == null ? 204 : 200, price == null ? null : bid(request, price));
      } else {
        respond(http, 200, null);
      }
    } catch (JSONException e) {
      respond(http, 400, null);
    }
  }

  private JSONObject bid(JSONObject request, double price) throws JSONException {
    String id = request.optString("id");
    return new JSONObject()
        .put("id", id)
        .put("cur", "USD")
        .put("seatbid", new JSONArray().put(new JSONObject()
            .put("bid", new JSONArray().put(new JSONObject()
                .put("price", price)
                .put("adm", "ad for " + id)
                .put("nurl", url("/win?auction=${AUCTION_ID}&price=${AUCTION_PRICE}"))
                .put("lurl", url("/loss?reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}"))
                .put("ext", new JSONObject().put("tj_data", "data for " + id))))));
  }

  private JSONObject remoteAuction(JSONObject request) throws JSONException {
    JSONObject bidderData = request.optJSONObject("bidder_data");
    JSONArray bids = new JSONArray();
    StringBuilder notificationData = new StringBuilder();
    Iterator<String> names = bidderData == null ? new ArrayList<String>().iterator()
        : bidderData.keys();
    while (names.hasNext()) {
      String name = names.next();
      Double price = mPrices.get(name);
      if (price == null) {
        continue;
      }
      JSONObject payload = bidderData.getJSONObject(name);
      JSONArray imp = payload.optJSONArray("imp");
      bids.put(new JSONObject()
          .put("name", name)
          .put("is_bidder", true)
          .put("price", price)
          .put("cur", "USD")
          .put("adunit_id", imp == null ? "" : imp.getJSONObject(0).optString("tagid"))
          .put("sdk_rendering_data", new JSONObject()
              .put("bid_payload", "ad for " + payload.optString("id"))));
      notificationData.append(name).append(':').append(price).append(';');
    }
    return new JSONObject().put("bids", bids).put("notification_data", notificationData);
  }

  private static void respond(HttpExchange http, int status, JSONObject body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    http.getResponseHeaders().set("Content-Type", "application/json");
    http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = http.getResponseBody()) {
      out.write(bytes);
    }
  }
}
