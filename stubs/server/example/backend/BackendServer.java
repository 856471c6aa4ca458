// Stand-in for the app's backend servers, which can't be had here: one HTTPS server (the JDK's)
// on 127.0.0.1:443 that answers, by path, every host the app names (stubs/hosts points them at
// this machine). Its certificate (stubs/server.p12) is signed by the CA that the app trusts,
// R.raw.encryption_everywhere. It keeps users, device links and messages in memory.
// Protocol, as the app's callers read it: form bodies "k=v&k=v" as RequestParams writes them; a
// reply "-1;text" is an error for the user, JSON where the app parses JSON, other text a success.
package example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	public static final String ALREADY_LINKED = "This device is already linked to this account";

	private static final char[] KEYSTORE_PASSWORD = "backstub".toCharArray();

	private static HttpsServer https;
	private static BackendServer current;

	public static class User {
		public int id;
		public String email;
		public String password;
		public String idBack;
		public boolean activated = true;
		public boolean passwordRestore;
		public boolean blocked;
		public String name = "";
		public String surname = "";
		public String email2 = "";
		public String documentId = "";
		public String drivingLicense = "";
		public String passport = "";
	}

	public static class Message {
		public int id;
		public User to;
		public String senderIdBack;
		public String name;
		public String email;
		public String phone;
		public String place;
		public String text;
		public Date date = new Date();
		public int state;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final List<Message> messages = new ArrayList<Message>();
	/** Users linked to each device, by its push token (id_dispositivo). */
	public final Map<String, Set<User>> devices = new HashMap<String, Set<User>>();
	/** Paths asked for, in order. */
	public final List<String> requests = new ArrayList<String>();

	/** Starts the server once, or gives it fresh data if it already runs. */
	public static synchronized BackendServer start() throws Exception {
		current = new BackendServer();
		if (https == null) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("stubs/server.p12")) {
				keyStore.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", exchange -> current.handle(exchange));
			https.start();
		}
		return current;
	}

	public static String sha512(String password) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** A user as registration makes one: activated, with a BACK code. */
	public synchronized User addUser(String email, String passwordHash) {
		User user = new User();
		user.id = users.size() + 1;
		user.email = email;
		user.password = passwordHash;
		user.idBack = String.format("BK%04d", user.id);
		users.put(user.id, user);
		return user;
	}

	public synchronized void link(String deviceId, User user) {
		Set<User> linked = devices.get(deviceId);
		if (linked == null) {
			linked = new LinkedHashSet<User>();
			devices.put(deviceId, linked);
		}
		linked.add(user);
	}

	public synchronized Message addMessage(User to, String senderIdBack, String name, String email, String phone,
			String place, String text) {
		Message message = new Message();
		message.id = messages.size() + 1;
		message.to = to;
		message.senderIdBack = senderIdBack;
		message.name = name;
		message.email = email;
		message.phone = phone;
		message.place = place;
		message.text = text;
		messages.add(message);
		return message;
	}

	public synchronized User userByEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equals(email)) {
				return user;
			}
		}
		return null;
	}

	private User userByCode(String idBack) {
		for (User user : users.values()) {
			if (user.idBack.equals(idBack)) {
				return user;
			}
		}
		return null;
	}

	private User authenticate(Map<String, String> form) {
		User user = users.get(Integer.valueOf(form.get("id_user")));
		return user != null && user.password.equals(form.get("p")) ? user : null;
	}

	private void handle(HttpExchange exchange) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			// Values arrive as RequestParams writes them: not URL-encoded.
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					form.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
			String path = exchange.getRequestURI().getPath().substring(1);
			String reply;
			int status = 200;
			synchronized (this) {
				requests.add(path);
				reply = answer(path, form);
			}
			if (reply == null) {
				status = 404;
				reply = "";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private String answer(String path, Map<String, String> form) throws Exception {
		User user;
		switch (path) {
			case "register.php":
				if (userByEmail(form.get("email")) != null) {
					return "-1;There is already an account with this email.";
				}
				user = addUser(form.get("email"), form.get("p"));
				link(form.get("id_dispositivo"), user);
				return "Your account has been registered and this device linked to it. Your BACK code is "
						+ user.idBack + ".";
			case "link.php":
				user = userByEmail(form.get("email"));
				if (user == null || !user.password.equals(form.get("p"))) {
					return "-1;Wrong email or password.";
				}
				Set<User> linked = devices.get(form.get("id_dispositivo"));
				if (linked != null && linked.contains(user)) {
					return "-1;" + ALREADY_LINKED + ".";
				}
				link(form.get("id_dispositivo"), user);
				return "This device has been linked to your account.";
			case "get_accounts.php":
				JSONArray accounts = new JSONArray();
				Set<User> devicesUsers = devices.get(form.get("id_dispositivo"));
				if (devicesUsers != null) {
					for (User linkedUser : devicesUsers) {
						accounts.put(account(linkedUser));
					}
				}
				return accounts.toString();
			case "get_user_data.php":
				user = authenticate(form);
				if (user == null) {
					return "-1;Wrong user or password.";
				}
				JSONObject data = account(user)
						.put("id_back", user.activated ? user.idBack : "-1")
						.put("nombre", user.name)
						.put("apellidos", user.surname)
						.put("email2", user.email2)
						.put("docId", user.documentId)
						.put("permisoConducir", user.drivingLicense)
						.put("pasaporte", user.passport);
				return new JSONArray().put(data).toString();
			case "update_user_data.php":
				user = authenticate(form);
				if (user == null) {
					return "-1;Wrong user or password.";
				}
				user.email = form.get("email");
				user.email2 = form.get("email2");
				user.name = form.get("nombre");
				user.surname = form.get("apellidos");
				user.documentId = form.get("docId");
				user.drivingLicense = form.get("permisoConducir");
				user.passport = form.get("pasaporte");
				return "Your data has been saved.";
			case "search_documentation.php":
				user = authenticate(form);
				if (user == null) {
					return "-1;Wrong user or password.";
				}
				StringBuilder found = new StringBuilder();
				for (Message message : messages) {
					for (String number : new String[] { user.documentId, user.drivingLicense, user.passport }) {
						if (number != null && number.length() > 0 && message.text.contains(number)) {
							found.append("<br>").append(format(message.date)).append(": ").append(message.text);
							break;
						}
					}
				}
				return found.length() == 0 ? "None of your documents has been reported found."
						: "<b>A document of yours has been reported found:</b>" + found;
			case "get_messages.php":
				user = authenticate(form);
				if (user == null) {
					return "-1;Wrong user or password.";
				}
				JSONArray list = new JSONArray();
				for (int i = messages.size() - 1; i >= 0; i--) {
					Message message = messages.get(i);
					if (message.to == user) {
						list.put(new JSONObject()
								.put("id_mensaje", String.valueOf(message.id))
								.put("id_user", String.valueOf(user.id))
								.put("id_back", user.idBack)
								.put("id_back_sender_receiver",
										message.senderIdBack == null ? JSONObject.NULL : message.senderIdBack)
								.put("nombre", message.name)
								.put("telefono", message.phone)
								.put("email", message.email)
								.put("lugar", message.place)
								.put("mensaje", message.text)
								.put("fecha", format(message.date))
								.put("bandeja", "1")
								.put("bandeja_inicial", "1")
								.put("estado", String.valueOf(message.state)));
					}
				}
				return list.toString();
			case "update_message.php":
				user = authenticate(form);
				if (user == null) {
					return "-1;Wrong user or password.";
				}
				for (Message message : messages) {
					if (message.to == user && String.valueOf(message.id).equals(form.get("id_mensaje"))) {
						message.state = Integer.parseInt(form.get("estado"));
						return "The message has been updated.";
					}
				}
				return "-1;There is no such message.";
			case "get_unread_messages_by_device.php":
				int unread = 0;
				Set<User> deviceUsers = devices.get(form.get("id_dispositivo"));
				for (Message message : messages) {
					if (deviceUsers != null && deviceUsers.contains(message.to) && message.state == 0) {
						unread++;
					}
				}
				return String.valueOf(unread);
			case "send_message.php":
				User to = userByCode(form.get("searchCode"));
				if (to == null || !to.activated) {
					return "-1;There is no BACK user with the code " + form.get("searchCode") + ".";
				}
				if (form.containsKey("id_user")) {
					User from = users.get(Integer.valueOf(form.get("id_user")));
					addMessage(to, from.idBack, (from.name + " " + from.surname).trim(), from.email, "", "",
							form.get("mensaje"));
				} else {
					addMessage(to, null, value(form, "nombre"), value(form, "email"), value(form, "telefono"),
							value(form, "lugar"), form.get("mensaje"));
				}
				return "Your message has been sent.";
			default:
				return null;
		}
	}

	private static JSONObject account(User user) throws Exception {
		return new JSONObject()
				.put("id_user", String.valueOf(user.id))
				.put("email", user.email)
				.put("activado", user.activated ? "1" : "0")
				.put("restaurar_pwd", user.passwordRestore ? "1" : "0")
				.put("bloqueado", user.blocked ? "1" : "0");
	}

	private static String value(Map<String, String> form, String key) {
		return form.containsKey(key) ? form.get(key) : "";
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
