/*
 * Stand-in for an IWDB, the PHP web database of an IceWars alliance, which can't be had here.
 * Start: java stubs/iwdb/IWDBServer.java PORT NAME:PASSWORD [NAME:PASSWORD ...]
 * It listens on 127.0.0.1 only, keeps its sessions and planets in memory while it runs and
 * answers the form POSTs of action=memberlogin2 and action=newscan as the program reads them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class IWDBServer {

	private static final String WRONG_LOGIN = "<html><body><p>Falscher Benutzername oder Passwort!</p>"
			+ "<a href=\"index.php?action=memberlogin\">zur&uuml;ck</a></body></html>";

	private Map<String, String> accounts = new HashMap<String, String>();
	private Set<String> sids = new HashSet<String>();
	private Set<String> planets = new HashSet<String>();
	private Set<String> systems = new HashSet<String>();
	private HttpServer server;

	public IWDBServer(int port, String... accounts) throws IOException {
		for (String account : accounts)
			this.accounts.put(account.substring(0, account.indexOf(':')),
					account.substring(account.indexOf(':') + 1));

		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		IWDBServer iwdb = new IWDBServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("IWDB stand-in at http://127.0.0.1:" + iwdb.getPort() + "/index.php");
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2)
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}

		String page;
		if ("memberlogin2".equals(form.get("action")))
			page = login(form.get("login_id"), form.get("login_password"));
		else if ("newscan".equals(form.get("action")))
			page = this.sids.contains(form.get("sid")) ? newscan(form.get("text")) : WRONG_LOGIN;
		else
			page = error("unbekannte action " + form.get("action"));

		byte[] answer = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String login(String user, String password) {
		if (password == null || !password.equals(this.accounts.get(user)))
			return WRONG_LOGIN;
		String sid = UUID.randomUUID().toString().replace("-", "");
		this.sids.add(sid);
		return "<html><body><p>Willkommen " + user + "</p><a href=\"index.php?sid=" + sid
				+ "&action=news\">weiter</a></body></html>";
	}

	private String newscan(String text) {
		List<String[]> posted = new LinkedList<String[]>();
		try {
			org.w3c.dom.Document scan = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text == null ? "" : text)));
			for (Node planet = scan.getDocumentElement().getFirstChild(); planet != null; planet = planet
					.getNextSibling()) {
				if (!(planet instanceof Element) || planet.getNodeName().equals("informationen"))
					continue;
				String[] coordinates = new String[3];
				String[] names = { "gal", "sol", "pla" };
				for (int i = 0; i < names.length; i++) {
					Node value = ((Element) planet).getElementsByTagName(names[i]).item(0);
					coordinates[i] = value == null ? "" : ((Element) value).getAttribute("value").trim();
					if (!coordinates[i].matches("\\d+"))
						return error("Planet ohne " + names[i] + " value");
				}
				posted.add(coordinates);
			}
		} catch (Exception e) {
			return error("kein UniversumsXML: " + e.getMessage());
		}
		if (posted.isEmpty())
			return error("keine Planeten im XML");

		int updates = 0, newPlanets = 0, newSystems = 0;
		int galaxyFrom = Integer.MAX_VALUE, galaxyTo = 0;
		for (String[] coordinates : posted) {
			if (this.planets.add(coordinates[0] + ":" + coordinates[1] + ":" + coordinates[2]))
				newPlanets++;
			else
				updates++;
			if (this.systems.add(coordinates[0] + ":" + coordinates[1]))
				newSystems++;
			galaxyFrom = Math.min(galaxyFrom, Integer.parseInt(coordinates[0]));
			galaxyTo = Math.max(galaxyTo, Integer.parseInt(coordinates[0]));
		}
		return "<html><body><pre>UniversumsXML ausgelesen</pre><pre>Planeten von " + galaxyFrom + " bis "
				+ galaxyTo + " ausgelesen</pre><pre style='color:blue'>" + updates
				+ " Planeten geupdatet</pre><pre style='color:red'>" + newPlanets
				+ " neu hinzugef&uuml;gt</pre><pre style='color:red'>" + newSystems
				+ " neue Systeme entdeckt</pre></body></html>";
	}

	private static String error(String fault) {
		return "<html><body><h1>Fehler</h1><p>" + fault.replace("&", "&amp;").replace("<", "&lt;")
				+ "</p></body></html>";
	}
}
