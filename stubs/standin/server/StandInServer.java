package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers of the app: the BMU booking server (POST /auth/login.php and
 * GET /index.php?request=<json>), the image host (GET /images/<name>), the Google Places web service
 * (GET /place/autocomplete|details|nearbysearch/json) and the provider CMS (GET /cms/provider/<id>).
 * One JDK HttpServer on 127.0.0.1; state lives in memory, starting from the seed file named by the
 * system property wego.seed (default stubs/standin/server/seed.json); images come from images/ beside it.
 * Seed dates are offsets in minutes from the start time; "${base}" in the seed becomes url().
 */
public class StandInServer implements HttpHandler {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	private static final List<String> DEAD = Arrays.asList("canceled", "rejected", "revoked", "aborted");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File images;
	private final Map<String, Object> seed;
	private final List<Map<String, Object>> users, cars, bookings, items;
	private final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> reviews = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> keys = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> subscriptions = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> locations = new ArrayList<Map<String, Object>>();
	private final Map<Object, Map<String, Object>> tokens = new HashMap<Object, Map<String, Object>>();
	private long nextId = 1000;

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		File file = new File(System.getProperty("wego.seed", "stubs/standin/server/seed.json")).getAbsoluteFile();
		images = new File(file.getParentFile(), "images");
		seed = obj(Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", url())));
		users = maps(seed.get("users"));
		cars = maps(seed.get("cars"));
		bookings = maps(seed.get("bookings"));
		items = maps(seed.get("calendar"));
		long now = System.currentTimeMillis() / 60000 * 60000;
		for (Map<String, Object> m : bookings) {
			for (String k : new String[] { "start", "end", "begun", "ended" }) {
				if (m.containsKey(k)) {
					m.put(k, now + (Long) m.get(k) * 60000);
				}
			}
		}
		for (Map<String, Object> m : items) {
			m.put("start", now + (Long) m.get("start") * 60000);
			m.put("end", now + (Long) m.get("end") * 60000);
		}
		server.createContext("/", this);
		server.setExecutor(executor);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer(port);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app at this server. */
	public void setProperties() {
		System.setProperty("wego.bmu.url", url() + "/index.php");
		System.setProperty("wego.login.url", url() + "/auth/login.php");
		System.setProperty("wego.places.url", url() + "/place");
		System.setProperty("wego.cms.url", url() + "/cms");
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/** Booking maps: Id, car, driver, start/end/begun/ended (ms), Status, use, attribs, set. */
	public synchronized List<Map<String, Object>> bookings() {
		return new ArrayList<Map<String, Object>>(bookings);
	}

	/** Owner calendar items: Id, car, start, end (ms), Description. */
	public synchronized List<Map<String, Object>> calendarItems() {
		return new ArrayList<Map<String, Object>>(items);
	}

	public synchronized List<Map<String, Object>> cars() {
		return new ArrayList<Map<String, Object>>(cars);
	}

	/** Issue reports: CarId, user, attributes, time. */
	public synchronized List<Map<String, Object>> reports() {
		return new ArrayList<Map<String, Object>>(reports);
	}

	/** Reviews: BookingId, user, rating, note. */
	public synchronized List<Map<String, Object>> reviews() {
		return new ArrayList<Map<String, Object>>(reviews);
	}

	/** Notification keys: user, key, platform. */
	public synchronized List<Map<String, Object>> notificationKeys() {
		return new ArrayList<Map<String, Object>>(keys);
	}

	/** Subscriptions: provider, email. */
	public synchronized List<Map<String, Object>> subscriptions() {
		return new ArrayList<Map<String, Object>>(subscriptions);
	}

	/** Located users: user, Geo, time. */
	public synchronized List<Map<String, Object>> locations() {
		return new ArrayList<Map<String, Object>>(locations);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		int code = 200;
		String type = "application/json; charset=UTF-8";
		Object out = null;
		byte[] body = null;
		if (path.startsWith("/images/")) {
			File f = new File(images, path.substring(path.lastIndexOf('/') + 1));
			code = f.isFile() ? 200 : 404;
			type = "image/png";
			body = f.isFile() ? Files.readAllBytes(f.toPath()) : "Not found".getBytes();
		} else if (path.equals("/auth/login.php")) {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			out = "Invalid login";
			code = 401;
			for (Map<String, Object> u : users) {
				if (u.get("Code").equals(f.get("username")) && u.get("password").equals(f.get("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, u);
					out = map("access_token", token, "refresh_token", UUID.randomUUID().toString());
					code = 200;
				}
			}
		} else if (path.equals("/index.php")) {
			Map<String, Object> r;
			try {
				r = map("result", 0L, "message", "OK");
				r.putAll(call(obj(Json.parse(q.get("request")))));
			} catch (Fault e) {
				r = map("result", e.code, "message", e.getMessage());
			} catch (RuntimeException e) {
				r = map("result", 400, "message", "Ongeldig verzoek: " + e);
			}
			out = map("result", r);
		} else if (path.startsWith("/place/")) {
			out = place(path.substring(7), q);
		} else if (path.startsWith("/cms/provider/") && obj(seed.get("providers")).containsKey(path.substring(14))) {
			out = obj(seed.get("providers")).get(path.substring(14));
		} else {
			code = 404;
			out = map("error", "Onbekende aanbieder of pagina: " + path);
		}
		if (body == null) {
			body = (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8);
			type = out instanceof String ? "text/plain" : type;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Map<String, Object> call(Map<String, Object> req) {
		String inv = (String) req.get("invocation");
		String head = null;
		StringBuilder key = new StringBuilder();
		List<Object> a = new ArrayList<Object>();
		for (int i = 0; i < inv.length();) {
			int j = i;
			while (j < inv.length() && (Character.isLetterOrDigit(inv.charAt(j)) || inv.charAt(j) == '_')) {
				j++;
			}
			boolean isHead = head == null;
			if (isHead) {
				head = inv.substring(i, j);
			} else {
				key.append(key.length() > 0 ? "." : "").append(inv, i, j);
			}
			i = j;
			if (i < inv.length() && inv.charAt(i) == '(') {
				i++;
				while (inv.charAt(i) != ')') {
					while (inv.charAt(i) == ' ') {
						i++;
					}
					Object arg;
					if (inv.charAt(i) == '\'') {
						j = inv.indexOf('\'', i + 1);
						arg = inv.substring(i + 1, j);
						i = j + 1;
					} else {
						for (j = i; ",)".indexOf(inv.charAt(j)) < 0; j++) {
						}
						String t = inv.substring(i, j).trim();
						arg = t.matches("-?\\d+") ? (Object) Long.valueOf(t) : req.get(t);
						i = j;
					}
					if (!isHead) {
						a.add(arg);
					}
					if (inv.charAt(i) == ',') {
						i++;
					}
				}
				i++;
			}
			if (i < inv.length() && inv.charAt(i) == '.') {
				i++;
			}
		}

		Map<String, Object> user = tokens.get(req.get("access_token"));
		if (!head.equals("EndUser")) {
			if (user == null) {
				throw new Fault(401, "Niet ingelogd of sessie verlopen");
			}
			if (!head.equals("Me") && !list(user.get("roles")).contains(head)) {
				throw new Fault(403, "Geen toegang als " + head);
			}
		}
		Object uid = user == null ? null : user.get("Id");
		boolean owner = head.equals("Owner");
		long now = System.currentTimeMillis();
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<Object> l = new ArrayList<Object>();
		Map<String, Object> c, b;
		switch (key.toString()) {
		case "Roles":
			for (Object r : list(user.get("roles"))) {
				l.add(map("Role", r));
			}
			out.put("roles", l);
			break;
		case "Info":
			out.put("EmailAddress", user.get("EmailAddress"));
			out.put("Locations", Arrays.asList(map("Default", "1", "Geo", user.get("Geo"))));
			break;
		case "SetNotificationKey":
			keys.add(map("user", uid, "key", a.get(0), "platform", a.get(1)));
			break;
		case "Provider.SubscribePerson":
			subscriptions.add(map("provider", a.get(0), "email", a.get(1)));
			break;
		case "locateUser":
			locations.add(map("user", uid, "Geo", geo(a.get(0)), "time", a.get(1)));
			break;
		case "Car.LocationInfo":
			c = car(a.get(0));
			out.put("CurrentGeoLocation", c.get("CurrentGeoLocation"));
			out.put("Geo", obj(c.get("Location")).get("Geo"));
			break;
		case "Car.CheckOut":
		case "Car.CheckIn":
			c = car(a.get(0));
			c.put("CheckedOut", key.toString().endsWith("Out"));
			c.put("CurrentGeoLocation", geo(a.get(1)));
			break;
		case "Booking.Begin":
			b = status(a.get(0), "accepted started", "started");
			b.put("use", a.get(2));
			b.putIfAbsent("begun", now);
			car(b.get("car")).put("CurrentGeoLocation", geo(a.get(1)));
			break;
		case "Booking.End":
			b = status(a.get(0), "started", "finished");
			b.put("ended", now);
			car(b.get("car")).put("CurrentGeoLocation", geo(a.get(1)));
			break;
		case "Booking.Cancel":
			status(a.get(0), "requested accepted", "canceled");
			break;
		case "Booking.Accept":
			status(a.get(0), "requested", "accepted");
			break;
		case "Booking.Reject":
			status(a.get(0), "requested accepted", "rejected");
			break;
		case "Booking.Review":
			b = booking(a.get(0));
			reviews.add(map("BookingId", b.get("Id"), "user", uid, "rating", a.get(1), "note", a.get(2)));
			break;
		case "Booking.Previous":
			b = null;
			for (Map<String, Object> x : bookings) {
				if (same(x.get("driver"), uid) && x.containsKey("ended") && (b == null || end(x) > end(b))) {
					b = x;
				}
			}
			out = b == null ? map("BookingId", null) : out(b);
			break;
		case "Booking.Current":
			b = current(uid, now);
			out = b == null ? map("BookingId", null) : out(b);
			break;
		case "Booking.ContactNextUser":
			b = current(uid, now);
			Map<String, Object> next = null;
			for (Map<String, Object> x : bookings) {
				if (b != null && x != b && live(x) && same(x.get("car"), b.get("car")) && start(x) >= start(b)
						&& (next == null || start(x) < start(next))) {
					next = x;
				}
			}
			Object phone = next == null ? null : user(next.get("driver")).get("PhoneNrMobile");
			out.put("f_driver_booking_contactnextuser", phone == null ? "" : phone);
			break;
		case "Booking.Info":
			out = out(booking(a.get(0)));
			break;
		case "Booking.Attributes.List":
			out.put("attributes", list(booking(a.get(0)).get("attribs")));
			break;
		case "Booking.Attributes.ListCreate":
		case "Booking.Attributes.ListUpdate":
			b = booking(a.get(0));
			l.addAll(list(b.get("attribs")));
			for (Object o : list(a.get(1))) {
				for (Object old : new ArrayList<Object>(l)) {
					if (obj(old).get("key").equals(obj(o).get("key"))) {
						l.remove(old);
					}
				}
				l.add(o);
			}
			b.put("attribs", l);
			break;
		case "Car.Attributes.ListCreate":
			reports.add(map("CarId", car(a.get(0)).get("Id"), "user", uid, "attributes", a.get(1), "time", fmt(now)));
			break;
		case "Bookings":
			for (Map<String, Object> x : bookings) {
				if (same(owner ? car(x.get("car")).get("owner") : x.get("driver"), uid)
						&& overlaps(x, date(a.get(0)), date(a.get(1)))) {
					l.add(out(x));
				}
			}
			out.put("Bookings", l);
			break;
		case "Calendar":
			for (Map<String, Object> x : items) {
				if (same(car(x.get("car")).get("owner"), uid) && overlaps(x, date(a.get(0)), date(a.get(1)))) {
					l.add(map("ItemId", x.get("Id"), "BookingId", null, "StartDT", fmt(start(x)), "EndDT", fmt(end(x)),
							"Description", x.get("Description"), "Car", car(x.get("car"))));
				}
			}
			out.put("CalendarItems", l);
			break;
		case "Car.Availability":
			c = car(a.get(0));
			for (Map<String, Object> x : bookings) {
				if (live(x) && same(x.get("car"), c.get("Id")) && overlaps(x, date(a.get(1)), date(a.get(2)))) {
					l.add(map("BookingId", x.get("Id"), "CalendarId", 0, "Description", "Boeking",
							"StartDT", fmt(start(x)), "EndDT", fmt(end(x))));
				}
			}
			for (Map<String, Object> x : items) {
				if (same(x.get("car"), c.get("Id")) && overlaps(x, date(a.get(1)), date(a.get(2)))) {
					l.add(map("BookingId", 0, "CalendarId", x.get("Id"), "Description", x.get("Description"),
							"StartDT", fmt(start(x)), "EndDT", fmt(end(x))));
				}
			}
			out.put("Availibility", l);
			break;
		case "Cars":
			for (Map<String, Object> x : cars) {
				if (!owner || same(x.get("owner"), uid)) {
					l.add(x);
				}
			}
			out.put("Cars", l);
			break;
		case "FindCars":
			double[] p = point(a.get(0));
			for (Map<String, Object> x : cars) {
				double d = distance(p, point(obj(x.get("Location")).get("Geo")));
				if (d <= num(a.get(1))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>(x);
					m.put("RefDistance", Math.round(d));
					m.put("Match", map("Full", free(x, date(a.get(2)), date(a.get(3)), null) ? 1 : 0));
					l.add(m);
				}
			}
			Collections.sort(l, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return Long.compare((Long) obj(o1).get("RefDistance"), (Long) obj(o2).get("RefDistance"));
				}
			});
			out.put("Cars", l);
			break;
		case "Booking.Create":
			out.put("BookingId", create(car(a.get(0)), uid, a.get(1), a.get(2)).get("Id"));
			break;
		case "BookingSet.Create":
			c = car(a.get(0));
			List<Map<String, Object>> made = new ArrayList<Map<String, Object>>();
			try {
				for (Object o : list(a.get(1))) {
					made.add(create(c, uid, obj(o).get("StartDT"), obj(o).get("EndDT")));
					made.get(made.size() - 1).put("set", made.get(0).get("Id"));
				}
			} catch (Fault e) {
				bookings.removeAll(made);
				throw e;
			}
			out.put("BookingSetId", made.get(0).get("Id"));
			break;
		case "Car.CalendarItem.Create":
			c = car(a.get(0));
			check(c, date(a.get(2)), date(a.get(3)), null);
			b = map("Id", nextId++, "car", c.get("Id"), "start", date(a.get(2)), "end", date(a.get(3)), "Description", a.get(1));
			items.add(b);
			out.put("ItemId", b.get("Id"));
			break;
		case "Car.CalendarItem.Alter":
			b = item(a.get(1));
			check(car(b.get("car")), date(a.get(3)), date(a.get(4)), b);
			b.put("Description", a.get(2));
			b.put("start", date(a.get(3)));
			b.put("end", date(a.get(4)));
			break;
		case "Car.CalendarItem.Cancel":
			items.remove(item(a.get(1)));
			break;
		case "Booking.Alter":
			b = status(a.get(0), "requested accepted started", null);
			check(car(b.get("car")), date(a.get(1)), date(a.get(2)), b);
			b.put("start", date(a.get(1)));
			b.put("end", date(a.get(2)));
			break;
		case "Car.Info":
			c = car(a.get(0));
			Map<String, Object> at = obj(c.get("Attributes"));
			String picture = "", options = "";
			for (Object o : list(at.get("Pictures"))) {
				picture = Boolean.TRUE.equals(obj(o).get("default")) ? (String) obj(o).get("url") : picture;
			}
			for (Map.Entry<String, Object> e : obj(at.get("Features")).entrySet()) {
				options += Boolean.TRUE.equals(e.getValue()) ? (options.isEmpty() ? "" : ", ") + e.getKey() : "";
			}
			Object[] kv = { "Alias", c.get("Info"), "Street", obj(c.get("Location")).get("Address"), "Brand", at.get("Make"),
					"Color", at.get("Color"), "Fuel", at.get("Fuel"), "LicensePlateNumber", at.get("License"),
					"Model", at.get("Make") + " " + at.get("Model"), "FuelCardCode", at.get("FuelCardPinCode"),
					"Notes", at.get("Description"), "Manual", c.get("Manual"), "NrSeats", at.get("NrSeats"),
					"BoardComputer", c.get("BoardComputer"), "Options", options, "CarAdvertisement", at.get("Notes"),
					"PrimaryPicture", picture, "KnownDamage", c.get("KnownDamage"), "HourRate", at.get("RatesPerHour"),
					"MaxHours", c.get("MaxHours"), "KilometerRate", at.get("RatesPerKm"), "FuelCost", at.get("RatesFuelPerKm") };
			for (int i = 0; i < kv.length; i += 2) {
				l.add(map("key", kv[i], "value", kv[i + 1] == null ? "" : kv[i + 1].toString()));
			}
			out.put("attributes", l);
			break;
		case "Resource.Location.List":
			c = obj(car(a.get(0)).get("Location"));
			out.put("locations", Arrays.asList(map("is_default", 1, "location_txt", c.get("Address"), "location_geo", c.get("Geo"))));
			break;
		default:
			throw new Fault(400, "Onbekende aanroep: " + inv);
		}
		return out;
	}

	/**
	 * No API key is read or checked, unlike the Google Places web service, which answers
	 * REQUEST_DENIED without a valid key. A missing input, location or radius parameter can throw
	 * out of handle here, where Places answers with status INVALID_REQUEST.
	 */
	private Map<String, Object> place(String op, Map<String, String> q) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : list(seed.get("places"))) {
			Map<String, Object> p = obj(o);
			String text = p.get("name") + ", " + p.get("formatted_address");
			Map<String, Object> out = map("name", p.get("name"), "formatted_address", p.get("formatted_address"),
					"vicinity", p.get("vicinity"), "geometry", map("location", map("lat", p.get("lat"), "lng", p.get("lng"))));
			if (op.startsWith("autocomplete") && text.toLowerCase().contains(q.get("input").toLowerCase())) {
				// Predictions carry only description and reference, while Places predictions also
				// hold place_id and matched-text details. Matching here is a plain
				// case-insensitive substring test on name plus address.
				l.add(map("description", text, "reference", p.get("reference")));
			} else if (op.startsWith("details") && p.get("reference").equals(q.get("reference"))) {
				// Details hold only name, formatted_address, vicinity and geometry, which is fewer
				// fields than Places returns for a place.
				return map("status", "OK", "result", out);
			} else if (op.startsWith("nearbysearch") && list(p.get("types")).contains(q.get("types"))
					&& distance(point(q.get("location")), new double[] { num(p.get("lat")), num(p.get("lng")) }) <= num(q.get("radius"))) {
				// Every matching seed place is returned in seed order in one answer. Places nearby
				// search ranks results by prominence by default and splits them into pages reached
				// through next_page_token.
				l.add(out);
			}
		}
		if (op.startsWith("details")) {
			return map("status", "NOT_FOUND");
		}
		return map("status", l.isEmpty() ? "ZERO_RESULTS" : "OK", op.startsWith("autocomplete") ? "predictions" : "results", l);
	}

	private Map<String, Object> out(Map<String, Object> b) {
		Map<String, Object> c = car(b.get("car"));
		Map<String, Object> m = map("BookingId", b.get("Id"), "StartDT", fmt(start(b)), "EndDT", fmt((Long) b.get("end")),
				"Status", b.get("Status"), "Car", c, "Owner", person(user(c.get("owner"))), "Driver", person(user(b.get("driver"))));
		if (b.containsKey("begun")) {
			m.put("Registration", map("Start", fmt((Long) b.get("begun")), "End", b.containsKey("ended") ? fmt((Long) b.get("ended")) : null));
		}
		return m;
	}

	private Map<String, Object> person(Map<String, Object> u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "Code", "Id", "PhoneNrMobile", "PhoneNrHome", "FirstName", "LastName" }) {
			if (u.containsKey(k)) {
				m.put(k, u.get(k));
			}
		}
		return m;
	}

	private Map<String, Object> current(Object uid, long now) {
		Map<String, Object> b = null;
		for (Map<String, Object> x : bookings) {
			if (same(x.get("driver"), uid) && ("started".equals(x.get("Status"))
					|| b == null && "accepted".equals(x.get("Status")) && start(x) <= now && now < end(x))) {
				b = x;
			}
		}
		return b;
	}

	private Map<String, Object> create(Map<String, Object> c, Object uid, Object start, Object end) {
		check(c, date(start), date(end), null);
		Map<String, Object> b = map("Id", nextId++, "car", c.get("Id"), "driver", uid, "start", date(start), "end", date(end),
				"Status", "accepted");
		bookings.add(b);
		return b;
	}

	private Map<String, Object> status(Object id, String from, String to) {
		Map<String, Object> b = booking(id);
		if (!Arrays.asList(from.split(" ")).contains(b.get("Status"))) {
			throw new Fault(409, "Boeking " + id + " heeft status " + b.get("Status"));
		}
		if (to != null) {
			b.put("Status", to);
		}
		return b;
	}

	private void check(Map<String, Object> c, long start, long end, Map<String, Object> self) {
		if (end <= start) {
			throw new Fault(400, "De eindtijd ligt niet na de begintijd");
		}
		if (!free(c, start, end, self)) {
			throw new Fault(409, "Auto " + c.get("Info") + " is in die periode niet beschikbaar");
		}
	}

	private boolean free(Map<String, Object> c, long start, long end, Map<String, Object> self) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(bookings);
		all.addAll(items);
		for (Map<String, Object> x : all) {
			if (x != self && live(x) && same(x.get("car"), c.get("Id")) && overlaps(x, start, end)) {
				return false;
			}
		}
		return true;
	}

	private static boolean live(Map<String, Object> x) {
		return !DEAD.contains(x.get("Status"));
	}

	private static long start(Map<String, Object> x) {
		return (Long) x.get("start");
	}

	/** A finished booking frees its car from the moment it ended. */
	private static long end(Map<String, Object> x) {
		return (Long) (x.containsKey("ended") ? x.get("ended") : x.get("end"));
	}

	private static boolean overlaps(Map<String, Object> x, long start, long end) {
		return start(x) < end && start < end(x);
	}

	private Map<String, Object> find(List<Map<String, Object>> l, Object id, String what) {
		for (Map<String, Object> x : l) {
			if (same(x.get("Id"), id)) {
				return x;
			}
		}
		throw new Fault(404, what + " " + id + " niet gevonden");
	}

	private Map<String, Object> car(Object id) {
		return find(cars, id, "Auto");
	}

	private Map<String, Object> booking(Object id) {
		return find(bookings, id, "Boeking");
	}

	private Map<String, Object> item(Object id) {
		return find(items, id, "Agenda-item");
	}

	private Map<String, Object> user(Object id) {
		return find(users, id, "Gebruiker");
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && num(a) == num(b);
	}

	private static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
	}

	/** Reads "lat,lon" with any brackets around it. */
	private static double[] point(Object geo) {
		String[] s = geo.toString().replaceAll("[() ]", "").split(",");
		return new double[] { Double.parseDouble(s[0]), Double.parseDouble(s[1]) };
	}

	private static String geo(Object geo) {
		double[] p = point(geo);
		return "((" + p[0] + "," + p[1] + "))";
	}

	/** Great-circle distance in metres. */
	private static double distance(double[] p, double[] q) {
		double dLat = Math.toRadians(q[0] - p[0]), dLon = Math.toRadians(q[1] - p[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String fmt(long time) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	private static long date(Object text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text.toString()).getTime();
		} catch (ParseException e) {
			throw new Fault(400, "Ongeldige datum: " + text);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int i = pair.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o) {
		return o == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? new ArrayList<Object>() : (List<Object>) o;
	}

	private static List<Map<String, Object>> maps(Object o) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Object x : list(o)) {
			l.add(obj(x));
		}
		return l;
	}

	/** An error answer of the BMU protocol: a code outside the app's own list and a readable message. */
	private static class Fault extends RuntimeException {
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
