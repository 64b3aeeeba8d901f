/*
 * Stand-in for the content site that JTeleporter logs into (the real site cannot be had here).
 * It serves only the pages the program calls, computed on each request from a data folder:
 *   orders.txt                   one order a line: <batch_id> <order_id> <express yes|no>
 *   <batch_id>/fulfillment.xml   the order's fulfillment XML
 *   <batch_id>/<file_name>       the asset files it names
 * Marks of received files and orders are kept in memory; the data folder is never written.
 *
 * Start it with the JDK's source launcher:
 *   java stubs/ContentSite.java [port] [data folder] [user] [password]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentSite {

	static final String BAD_CREDENTIALS = "{\"status\":401,\"error\":\"Unauthorized\",\"message\":\"Bad credentials\"}";

	static File data;
	static String authorization;
	static Set<String> receivedOrders = ConcurrentHashMap.newKeySet();
	static Set<String> receivedTasks = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		data = new File(args.length > 1 ? args[1] : "stubs/content-site");
		String user = args.length > 2 ? args[2] : "teleporter";
		String password = args.length > 3 ? args[3] : "secret";
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ContentSite::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Content site stand-in listening on http://localhost:" + port + "/hal with data in " + data);
	}

	static void handle(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String contentType = "text/xml";
		byte[] body = null;
		int status = 200;
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				contentType = "application/json";
				body = BAD_CREDENTIALS.getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/hal/20181123/GetOrders.aspx")) {
				body = listOrders(exchange, null, null);
			} else if (path.equals("/hal/20181123/GetExpressOrders.aspx")) {
				body = listOrders(exchange, null, true);
			} else if (path.equals("/hal/20181123/GetNonExpressOrders.aspx")) {
				body = listOrders(exchange, null, false);
			} else if (path.equals("/hal/20181123/GetOrder.aspx")) {
				body = listOrders(exchange, query.get("order_id"), null);
			} else if (path.equals("/hal/20181123/Fulfillment.aspx")) {
				body = fulfillment(query.get("order_id"));
			} else if (path.equals("/hal/20181123/Download.aspx")) {
				contentType = "application/octet-stream";
				body = download(query.get("order_id"), query.get("task_id"));
			} else if (path.equals("/hal/20181123/TaskReceived.aspx")) {
				receivedTasks.add(query.get("order_id") + "/" + query.get("task_id"));
				body = "<response><status>ok</status></response>".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/hal/20181123/OrderReceived.aspx")) {
				receivedOrders.add(query.get("order_id"));
				body = "<response><status>ok</status></response>".getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				status = 404;
				contentType = "text/plain";
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			contentType = "text/plain";
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			out.write(body);
		} catch (Exception e) {
			System.out.println("could not answer: " + e);
		}
	}

	/** The orders of orders.txt: { batch_id, order_id, express }. */
	static List<String[]> orders() throws Exception {
		List<String[]> orders = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, "orders.txt").toPath())) {
			if (!line.isBlank() && !line.startsWith("#")) {
				orders.add(line.trim().split("\\s+"));
			}
		}
		return orders;
	}

	/** The orders not yet received (of one express flag when given), or the one order with this batch_id. */
	static byte[] listOrders(HttpExchange exchange, String batchId, Boolean express) throws Exception {
		StringBuilder xml = new StringBuilder("<response><orders>");
		for (String[] order : orders()) {
			boolean listed = batchId != null ? batchId.equals(order[0])
					: !receivedOrders.contains(order[1]) && (express == null || express == order[2].equals("yes"));
			if (listed) {
				int files = fulfillmentDocument(order[0]).getElementsByTagName("file").getLength();
				String xmlFile = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/hal/Fulfillment.aspx?order_id=" + order[0];
				xml.append("<order><batch_id>").append(escape(order[0])).append("</batch_id><order_id>").append(escape(order[1]))
						.append("</order_id><xmlfile>").append(escape(xmlFile)).append("</xmlfile><files>").append(files)
						.append("</files></order>");
			}
		}
		return xml.append("</orders></response>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static Document fulfillmentDocument(String batchId) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(new File(data, batchId), "fulfillment.xml"));
	}

	/** The fulfillment XML of an order, each file marked received once its task was. */
	static byte[] fulfillment(String batchId) throws Exception {
		String orderId = null;
		for (String[] order : orders()) {
			if (order[0].equals(batchId)) {
				orderId = order[1];
			}
		}
		if (orderId == null) {
			return null;
		}
		Document document = fulfillmentDocument(batchId);
		NodeList files = document.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i);
			if (receivedTasks.contains(orderId + "/" + text(file, "task_id"))) {
				file.getElementsByTagName("received").item(0).setTextContent("yes");
			}
		}
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The bytes of the file that this task names in the order's fulfillment XML. */
	static byte[] download(String orderId, String taskId) throws Exception {
		for (String[] order : orders()) {
			if (!order[1].equals(orderId)) {
				continue;
			}
			NodeList files = fulfillmentDocument(order[0]).getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				File bytes = new File(new File(data, order[0]), text(file, "file_name"));
				if (text(file, "task_id").equals(taskId) && bytes.isFile()) {
					return Files.readAllBytes(bytes.toPath());
				}
			}
		}
		return null;
	}

	static String text(Element element, String name) {
		return element.getElementsByTagName(name).item(0).getTextContent().trim();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
