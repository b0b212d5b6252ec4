// Stand-in for the app's JSON web service: GET <base><Method>?name=value&..., reply {"d": result},
// worked out from its own data file (stubs/webservice/noq-data.json); new members and orders live in memory.
package stubs.noqws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The service on 127.0.0.1: start(port) (0 = a free port) returns the port, stop() ends it.
 * setOrderStatus is the store's side (also the HTTP method SetOrderStatus).
 */
public class NoQWebServiceStub implements HttpHandler {

	public static final String DEFAULT_DATA = "stubs/webservice/noq-data.json";
	private static final Set<String> FINISHED = Set.of("Completed", "Cancelled", "Declined");
	private static final Set<String> HIDDEN = Set.of("Menu", "PreparationMinutes", "Email", "AltTime");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final JsonObject db;
	private HttpServer server;
	private ExecutorService pool;
	private Map<String, String> q;

	public NoQWebServiceStub() throws IOException {
		this(DEFAULT_DATA);
	}

	public NoQWebServiceStub(String dataFile) throws IOException {
		db = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
	}

	/** args: [port (default 8080)] [data file] */
	public static void main(String[] args) throws IOException {
		NoQWebServiceStub stub = new NoQWebServiceStub(args.length > 1 ? args[1] : DEFAULT_DATA);
		int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Web service stand-in on http://localhost:" + port + "/");
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Sets an order's status; a proposed time (ms, 0 for none) goes with "DeclinedAltTime". */
	public synchronized JsonObject setOrderStatus(int orderId, String status, String description, long proposedTime) {
		JsonObject o = null;
		for (JsonElement e : db.getAsJsonArray("Orders"))
			if (e.getAsJsonObject().get("Id").getAsInt() == orderId)
				o = e.getAsJsonObject();
		if (o == null || status == null)
			throw new Refused(404, "No such order");
		if (status.equals("DeclinedAltTime")) {
			if (proposedTime <= 0)
				throw new Refused(400, "DeclinedAltTime needs a proposed time");
			o.addProperty("AltTime", date(proposedTime));
			if (description == null)
				description = "The store can have your order ready at "
						+ new SimpleDateFormat("h:mm a").format(new Date(proposedTime)) + ". Accept?";
		}
		o.addProperty("Status", status);
		o.addProperty("StatusDescription", description == null ? status : description);
		return pub(o);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					params.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
			}
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] bytes;
		if (path.startsWith("img/")) {
			bytes = image(path);
			type = "image/png";
		} else {
			JsonElement reply;
			try {
				synchronized (this) {
					q = params;
					reply = path.endsWith("geocode/json") || path.equals("Geocode") ? geocode(params.get("address")) : wrap(call(path));
				}
			} catch (Refused e) {
				code = path.equals("RequestOrder") ? 200 : e.code;
				reply = code == 200 ? wrap(refusedOrder(e.getMessage())) : obj("Message", e.getMessage());
			} catch (RuntimeException e) {
				code = 400;
				reply = obj("Message", "Bad request: " + e);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			bytes = GSON.toJson(reply).replace("{base}", "http://" + (host == null ? "localhost:" + getPort() : host) + "/")
					.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JsonElement call(String method) {
		switch (method) {
		case "FindStoresV2": {
			List<JsonObject> found = inRange();
			JsonObject r = new JsonObject();
			r.addProperty("TotalOnlineStores", found.size());
			r.add("Stores", page(found));
			return r;
		}
		case "GetStoreTypes": {
			List<JsonObject> types = new ArrayList<JsonObject>();
			Set<String> seen = new HashSet<String>();
			for (JsonObject s : inRange())
				if (seen.add(text(s, "StoreType")))
					types.add(obj("Name", text(s, "StoreType")));
			return page(types);
		}
		case "GetStore":
			return pub(store());
		case "GetFranchiseStoresForLoyaltyGroup": {
			JsonArray a = new JsonArray();
			int group = (int) num("loyaltyId", 0);
			for (JsonObject s : inRange())
				for (JsonObject p : products(s, null))
					if (p.get("LoyaltyGroupId").getAsInt() == group) {
						a.add(pub(s));
						break;
					}
			return a;
		}
		case "GetStoreProductCategories": {
			JsonArray a = new JsonArray();
			for (JsonElement e : menu(store()).getAsJsonArray("Categories")) {
				JsonObject c = e.getAsJsonObject(), r = obj("Title", text(c, "Title"));
				r.addProperty("TotalProducts", c.getAsJsonArray("Products").size());
				r.add("ImageUrl", c.get("ImageUrl"));
				a.add(r);
			}
			return a;
		}
		case "GetStoreProducts":
			return page(products(store(), str("category")));
		case "GetRecommendedProducts": {
			JsonObject s = store();
			JsonArray a = new JsonArray();
			for (JsonElement id : menu(s).getAsJsonArray("Specials"))
				a.add(product(s, id.getAsInt()));
			return a;
		}
		case "GetSecurityQuestions": {
			JsonArray a = new JsonArray();
			for (JsonElement t : db.getAsJsonArray("SecurityQuestions"))
				a.add(obj("Title", t.getAsString()));
			return a;
		}
		case "CreateUserAccountV2":
			return obj("errorMessage", createMember());
		case "AuthenticateUser":
			return authenticate();
		case "AuthenticateUserAndChangePin": {
			JsonObject m = memberByEmail(str("email"));
			if (m == null)
				return JsonNull.INSTANCE;
			String question = str("securityQuestion"), answer = str("answer"), pin = str("newUserPin");
			if (answer != null && answer.trim().equalsIgnoreCase(text(m, "SecurityAnswer")) && pinOk(pin)
					&& (question == null || question.equals(text(m, "SecurityQuestion")))) {
				m.addProperty("IsBlocked", false);
				m.addProperty("Failures", 0);
				m.addProperty("Pin", pin);
			}
			return memberOut(m, false);
		}
		case "UpdateUserPin": {
			JsonObject m = memberByEmail(str("email"));
			if (m == null || m.get("IsBlocked").getAsBoolean() || !text(m, "Pin").equals(str("currentUserPin")))
				throw new Refused(403, "The current PIN does not match");
			if (!pinOk(str("newUserPin")))
				throw new Refused(400, "The PIN must be four digits");
			m.addProperty("Pin", str("newUserPin"));
			return authReply(true, "", memberOut(m, true));
		}
		case "RequestOrder":
			return requestOrder();
		case "GetCurrentOrders":
		case "GetPastOrders": {
			String email = text(member(), "Email");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement e : db.getAsJsonArray("Orders")) {
				JsonObject o = e.getAsJsonObject();
				if (email.equalsIgnoreCase(text(o, "Email"))
						&& FINISHED.contains(text(o, "Status")) == method.equals("GetPastOrders"))
					list.add(o);
			}
			list.sort(Comparator.comparingInt((JsonObject o) -> -o.get("Id").getAsInt()));
			JsonArray a = new JsonArray();
			for (JsonObject o : list)
				a.add(pub(o));
			return a;
		}
		case "GetOrder":
			return pub(order());
		case "AcceptOrderAltTime": {
			JsonObject o = order();
			if (!text(o, "Status").equals("DeclinedAltTime"))
				throw new Refused(409, "The order has no proposed time");
			o.addProperty("Status", "Accepted");
			o.addProperty("StatusDescription", "Accepted for the store's proposed time");
			o.add("DateDue", o.remove("AltTime"));
			return pub(o);
		}
		case "CancelOrder": {
			JsonObject o = order();
			if (!Set.of("Ordered", "DeclinedAltTime").contains(text(o, "Status")))
				throw new Refused(409, "The order can no longer be cancelled");
			o.addProperty("Status", "Cancelled");
			o.addProperty("StatusDescription", "Cancelled at your request");
			o.remove("AltTime");
			return pub(o);
		}
		case "GetMemberLoyaltyForFranchise": {
			JsonObject points = member().getAsJsonObject("Points"), loyalty = new JsonObject();
			JsonArray groups = new JsonArray(), a = new JsonArray();
			for (JsonElement e : db.getAsJsonArray("LoyaltyGroups")) {
				JsonObject g = e.getAsJsonObject().deepCopy();
				g.addProperty("PointsAvailableToRedeem", points(points, g.get("Id").getAsInt()));
				groups.add(g);
			}
			loyalty.add("Groups", groups);
			a.add(loyalty);
			return a;
		}
		case "GetCouponsForStore": {
			member();
			int storeId = store().get("Id").getAsInt();
			JsonArray a = new JsonArray();
			for (JsonElement c : db.getAsJsonArray("Coupons"))
				if (c.getAsJsonObject().get("StoreId").getAsInt() == storeId)
					a.add(c);
			return a;
		}
		case "VerifyRedeemCoupon":
		case "ProcessRedeemCoupon": {
			JsonArray redeemed = member().getAsJsonArray("Redeemed");
			JsonPrimitive id = new JsonPrimitive((int) num("couponId", 0));
			boolean ok = false;
			for (JsonElement c : db.getAsJsonArray("Coupons")) {
				JsonObject coupon = c.getAsJsonObject();
				ok |= coupon.get("Id").equals(id) && !redeemed.contains(id)
						&& (q.get("storeId") == null || coupon.get("StoreId").getAsInt() == (int) num("storeId", 0));
			}
			if (ok && method.equals("ProcessRedeemCoupon"))
				redeemed.add(id);
			return new JsonPrimitive(ok);
		}
		case "SetOrderStatus": {
			String t = str("proposedTime");
			return setOrderStatus((int) num("orderId", 0), str("status"), str("description"),
					t == null ? 0 : Long.parseLong(t.replaceAll("[^0-9]", "")));
		}
		}
		throw new Refused(404, "Unknown method " + method);
	}

	private JsonObject authenticate() {
		JsonObject m = memberByEmail(str("email"));
		if (m == null) {
			JsonObject unknown = obj("Email", str("email"));
			unknown.addProperty("IsBlocked", false);
			return authReply(false, "Unknown email address", unknown);
		}
		boolean ok = !m.get("IsBlocked").getAsBoolean() && text(m, "Pin").equals(str("userPin"));
		if (ok) {
			m.addProperty("Failures", 0);
		} else if (!m.get("IsBlocked").getAsBoolean()) {
			int failures = m.get("Failures").getAsInt() + 1;
			m.addProperty("Failures", failures);
			m.addProperty("IsBlocked", failures >= 3);
		}
		return authReply(ok, ok ? "" : m.get("IsBlocked").getAsBoolean() ? "Account blocked after three wrong PINs"
				: "Incorrect PIN", memberOut(m, ok));
	}

	private String createMember() {
		JsonElement in = json("member");
		JsonObject m = new JsonObject();
		for (String key : new String[] { "Name", "Email", "SecurityQuestion", "SecurityAnswer", "ContactPhone" })
			m.addProperty(key, in.isJsonObject() ? text(in.getAsJsonObject(), key) : null);
		for (String key : new String[] { "Name", "Email", "SecurityQuestion", "SecurityAnswer" })
			if (text(m, key) == null)
				return "Please fill in " + key;
		if (!text(m, "Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "Please check the email address";
		if (!pinOk(str("userPin")))
			return "The PIN must be four digits";
		if (memberByEmail(text(m, "Email")) != null)
			return "This email address is already registered";
		m.addProperty("Pin", str("userPin"));
		m.addProperty("IsBlocked", false);
		m.addProperty("Failures", 0);
		m.add("Points", new JsonObject());
		m.add("Redeemed", new JsonArray());
		db.getAsJsonArray("Members").add(m);
		return "";
	}

	private JsonObject requestOrder() {
		JsonObject m = member(), s = store(), points = m.getAsJsonObject("Points");
		JsonElement cart = json("order");
		if (!cart.isJsonArray() || cart.getAsJsonArray().size() == 0)
			throw new Refused(400, "The order is empty");
		Map<Integer, Integer> spent = new HashMap<Integer, Integer>(), earned = new HashMap<Integer, Integer>();
		JsonArray items = new JsonArray();
		double amount = 0;
		for (JsonElement e : cart.getAsJsonArray()) {
			JsonObject c = e.getAsJsonObject(), p = product(s, c.get("Id").getAsInt()), size = null;
			for (JsonElement z : arr(c, "Sizes"))
				if (bool(z.getAsJsonObject(), "IsDefault"))
					size = byKey(arr(p, "Sizes"), "Id", z.getAsJsonObject().get("Id"));
			if (size == null)
				size = byKey(arr(p, "Sizes"), "IsDefault", new JsonPrimitive(true));
			size = size.deepCopy();
			size.addProperty("IsDefault", true);
			double price = size.get("Price").getAsDouble();
			JsonArray extras = new JsonArray(), removed = new JsonArray();
			Set<String> groups = new HashSet<String>();
			for (JsonElement x : arr(c, "OptionalExtras"))
				if (bool(x.getAsJsonObject(), "Selected")) {
					JsonObject extra = byKey(arr(p, "OptionalExtras"), "Id", x.getAsJsonObject().get("Id")).deepCopy();
					String group = text(extra, "GroupName");
					if (group != null && extra.get("MultiSelect").getAsInt() == 0 && !groups.add(group))
						throw new Refused(400, "Only one " + group + " for " + text(p, "Name"));
					extra.addProperty("Selected", true);
					extras.add(extra);
					price += extra.get("Price").getAsDouble();
				}
			for (JsonElement x : arr(c, "RemovableIngredients"))
				if (bool(x.getAsJsonObject(), "Removed")) {
					JsonObject r = byKey(arr(p, "RemovableIngredients"), "Name", x.getAsJsonObject().get("Name")).deepCopy();
					r.addProperty("Removed", true);
					removed.add(r);
				}
			int group = p.get("LoyaltyGroupId").getAsInt();
			if (bool(c, "MakeItFree")) {
				if (group == 0)
					throw new Refused(400, text(p, "Name") + " is not a loyalty product");
				JsonObject g = byKey(db.getAsJsonArray("LoyaltyGroups"), "Id", new JsonPrimitive(group));
				if (spent.merge(group, g.get("PointsRequiredToRedeem").getAsInt(), Integer::sum) > points(points, group))
					throw new Refused(400, "Not enough loyalty points for a free " + text(p, "Name"));
				price = 0;
			} else if (group > 0) {
				earned.merge(group, 1, Integer::sum);
			}
			JsonObject item = new JsonObject();
			item.add("Id", p.get("Id"));
			item.add("ItemName", p.get("Name"));
			item.add("ItemSize", size);
			item.addProperty("ItemPrice", round(price));
			item.add("OptionalExtras", extras);
			item.add("RemovableIngredients", removed);
			item.add("OrderNotes", c.get("OrderNotes"));
			items.add(item);
			amount += price;
		}
		for (JsonElement g : db.getAsJsonArray("LoyaltyGroups")) {
			int id = g.getAsJsonObject().get("Id").getAsInt();
			points.addProperty("" + id, points(points, id) - spent.getOrDefault(id, 0) + earned.getOrDefault(id, 0));
		}
		int id = 1;
		for (JsonElement e : db.getAsJsonArray("Orders"))
			id = Math.max(id, e.getAsJsonObject().get("Id").getAsInt() + 1);
		long now = System.currentTimeMillis();
		JsonObject o = new JsonObject();
		o.addProperty("Id", id);
		o.add("StoreId", s.get("Id"));
		o.addProperty("RequestId", UUID.randomUUID().toString());
		o.addProperty("Status", "Ordered");
		o.addProperty("StatusDescription", "Waiting for the store");
		o.add("CustomerName", m.get("Name"));
		o.addProperty("DateOrdered", date(now));
		o.addProperty("DateDue", date(now + s.get("PreparationMinutes").getAsLong() * 60000));
		o.addProperty("GstAmount", round(amount / 11));
		o.addProperty("Amount", round(amount));
		o.addProperty("IsDelivery", false);
		o.addProperty("DeliveryCharge", 0);
		o.add("Items", items);
		o.addProperty("Origin", 93);
		o.add("Email", m.get("Email"));
		db.getAsJsonArray("Orders").add(o);
		return pub(o);
	}

	private static JsonObject refusedOrder(String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", 0);
		o.addProperty("Status", "Refused");
		o.addProperty("StatusDescription", reason);
		return o;
	}

	private List<JsonObject> inRange() {
		JsonObject range = json("range").getAsJsonObject();
		JsonElement f = json("storeFilter");
		JsonObject filter = f.isJsonObject() ? f.getAsJsonObject() : new JsonObject();
		String type = text(filter, "StoreType"), keywords = text(filter, "Keywords"), category = text(filter, "Category");
		double lat = range.get("Latitude").getAsDouble(), lng = range.get("Longitude").getAsDouble();
		Map<JsonObject, Double> found = new HashMap<JsonObject, Double>();
		for (JsonElement e : db.getAsJsonArray("Stores")) {
			JsonObject s = e.getAsJsonObject();
			double d = distance(lat, lng, s.get("Latitude").getAsDouble(), s.get("Longitude").getAsDouble());
			if (d <= range.get("Radius").getAsDouble() && (type == null || type.equalsIgnoreCase(text(s, "StoreType")))
					&& (keywords == null || text(s, "Name").toLowerCase().contains(keywords.toLowerCase()))
					&& (category == null || !products(s, category).isEmpty()))
				found.put(s, d);
		}
		List<JsonObject> list = new ArrayList<JsonObject>(found.keySet());
		list.sort(Comparator.comparingDouble(found::get));
		return list;
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private JsonArray page(List<JsonObject> list) {
		int from = (int) num("startIndex", 0), count = (int) num("maxCount", list.size());
		JsonArray a = new JsonArray();
		for (int i = Math.max(from, 0); i < Math.min(list.size(), from + count); i++)
			a.add(pub(list.get(i)));
		return a;
	}

	private JsonObject store() {
		return byKey(db.getAsJsonArray("Stores"), "Id", new JsonPrimitive((int) num("storeId", 0)));
	}

	private JsonObject menu(JsonObject store) {
		return db.getAsJsonObject("Menus").getAsJsonObject(text(store, "Menu"));
	}

	private List<JsonObject> products(JsonObject store, String category) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement c : menu(store).getAsJsonArray("Categories"))
			if (category == null || category.equalsIgnoreCase(text(c.getAsJsonObject(), "Title")))
				for (JsonElement p : c.getAsJsonObject().getAsJsonArray("Products"))
					list.add(p.getAsJsonObject());
		return list;
	}

	private JsonObject product(JsonObject store, int id) {
		for (JsonObject p : products(store, null))
			if (p.get("Id").getAsInt() == id)
				return p;
		throw new Refused(404, "No product " + id + " at " + text(store, "Name"));
	}

	private JsonObject memberByEmail(String email) {
		for (JsonElement e : db.getAsJsonArray("Members"))
			if (text(e.getAsJsonObject(), "Email").equalsIgnoreCase(email))
				return e.getAsJsonObject();
		return null;
	}

	/** The member named by the email and userPin parameters, refused on a wrong PIN or a blocked account. */
	private JsonObject member() {
		JsonObject m = memberByEmail(str("email"));
		if (m == null || !text(m, "Pin").equals(str("userPin")))
			throw new Refused(403, "Wrong email or PIN");
		if (m.get("IsBlocked").getAsBoolean())
			throw new Refused(403, "Account blocked");
		return m;
	}

	private JsonObject order() {
		String email = text(member(), "Email");
		for (JsonElement e : db.getAsJsonArray("Orders")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("Id").getAsInt() == (int) num("orderId", 0) && email.equalsIgnoreCase(text(o, "Email")))
				return o;
		}
		throw new Refused(404, "No such order");
	}

	private static JsonObject memberOut(JsonObject m, boolean withPin) {
		JsonObject o = new JsonObject();
		for (String key : new String[] { "Name", "Email", "ContactPhone", "IsBlocked", "SecurityQuestion" })
			o.add(key, m.get(key));
		if (withPin)
			o.add("Pin", m.get("Pin"));
		return o;
	}

	private static JsonObject authReply(boolean success, String error, JsonObject member) {
		JsonObject r = new JsonObject();
		r.addProperty("Success", success);
		r.addProperty("ErrorMessage", error);
		r.add("Member", member);
		return r;
	}

	/**
	 * Answers in the Google Geocoding API's JSON shape (status OK or ZERO_RESULTS, results
	 * carrying formatted_address and geometry.location), but it matches only the stores' own
	 * addresses. It returns at most one result and none of the API's other fields, such as
	 * address_components, place_id or types.
	 */
	private JsonObject geocode(String address) {
		String wanted = norm(address);
		JsonArray results = new JsonArray();
		for (JsonElement e : db.getAsJsonArray("Stores")) {
			JsonObject s = e.getAsJsonObject();
			String full = text(s, "Address") + ", " + text(s, "Suburb") + " " + text(s, "State") + " " + text(s, "Postcode");
			if (results.size() == 0 && !wanted.isEmpty()
					&& (norm(full).contains(wanted) || wanted.contains(norm(text(s, "Address"))))) {
				JsonObject location = new JsonObject(), geometry = new JsonObject(), result = obj("formatted_address", full);
				location.add("lat", s.get("Latitude"));
				location.add("lng", s.get("Longitude"));
				geometry.add("location", location);
				result.add("geometry", geometry);
				results.add(result);
			}
		}
		JsonObject r = obj("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		r.add("results", results);
		return r;
	}

	/** A placeholder picture: one solid circle whose colour comes from the name. */
	private static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillOval(8, 8, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A parameter as text: a JSON string literal unquoted, "null" as null, anything else as sent. */
	private String str(String name) {
		String raw = q.get(name);
		if (raw == null || raw.equals("null"))
			return null;
		if (raw.startsWith("\""))
			try {
				return JsonParser.parseString(raw).getAsString();
			} catch (RuntimeException e) {
				return raw;
			}
		return raw;
	}

	private double num(String name, double fallback) {
		String s = str(name);
		return s == null || s.isBlank() ? fallback : Double.parseDouble(s.trim());
	}

	private JsonElement json(String name) {
		String raw = q.get(name);
		try {
			return raw == null ? JsonNull.INSTANCE : JsonParser.parseString(raw);
		} catch (RuntimeException e) {
			return new JsonPrimitive(raw);
		}
	}

	private static JsonObject pub(JsonObject o) {
		JsonObject copy = o.deepCopy();
		for (String key : HIDDEN)
			copy.remove(key);
		return copy;
	}

	private static JsonObject byKey(JsonArray a, String key, JsonElement value) {
		for (JsonElement e : a)
			if (value.equals(e.getAsJsonObject().get(key)))
				return e.getAsJsonObject();
		if (key.equals("IsDefault") && a.size() > 0)
			return a.get(0).getAsJsonObject();
		throw new Refused(404, "Unknown " + key + " " + value);
	}

	private static JsonArray arr(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
	}

	private static boolean bool(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
	}

	private static int points(JsonObject points, int group) {
		return points.has("" + group) ? points.get("" + group).getAsInt() : 0;
	}

	private static boolean pinOk(String pin) {
		return pin != null && pin.matches("\\d{4}");
	}

	private static double round(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static String norm(String s) {
		return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static JsonObject obj(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	private static JsonObject wrap(JsonElement d) {
		JsonObject o = new JsonObject();
		o.add("d", d);
		return o;
	}

	/** A refusal: the HTTP status and the reason. */
	static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}
}
