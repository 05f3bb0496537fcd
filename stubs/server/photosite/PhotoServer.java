// Stand-in for the photo site's upload server, which can't be had here: written from the calls that
// UploadFileService makes. It keeps uploads and photos in memory, on loopback, at the port it is given.
// Each command is a POST to the upload URL: the header Command-Length gives the length of the command
// text at the head of the body (VER=2.0&CMD=...\r\n, URI-encoded values), the bytes of send_file follow it.
//   query_file  RES=1&STAT=0 when it holds nothing of FILE_NAME with FILE_INFO, else RES=1&STAT=1&UPLOAD_SIZE=n
//   send_file   stores LEN bytes at FILE_POS: RES=1, or RES=0 when FILE_POS is not the number of bytes held
//   upload_web  keeps the whole file as a photo: RES=1&CMD=upload_web&FILE_NAME=..&PIC_URL=..&TX_ID=..,
//               or RES=0 when it holds no complete file, or one that is no JPEG or PNG picture
// A GET of a PIC_URL returns the photo's bytes.
// Run: java stubs/server/photosite/PhotoServer.java 8080
package photosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoServer {

	public static class Photo {
		public final String title;
		public final String tag;
		public final byte[] bytes;

		Photo(String title, String tag, byte[] bytes) {
			this.title = title;
			this.tag = tag;
			this.bytes = bytes;
		}
	}

	private static class Upload {
		final ByteArrayOutputStream held = new ByteArrayOutputStream();
		long size;
	}

	/** Every command received, in order, as its names and decoded values. */
	public final List<Map<String, String>> commands = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The photos kept by upload_web, by TX_ID. */
	public final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final HttpServer server;
	private int nextId = 1;

	public PhotoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String uploadUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		if (exchange.getRequestMethod().equals("GET")) {
			String path = exchange.getRequestURI().getPath();
			Photo photo = photos.get(path.substring(path.lastIndexOf('/') + 1));
			if (photo == null) {
				status = 404;
				answer = new byte[0];
			} else {
				answer = photo.bytes;
			}
		} else {
			int length = Integer.parseInt(exchange.getRequestHeaders().getFirst("Command-Length"));
			Map<String, String> command = parse(new String(body, 0, length, StandardCharsets.ISO_8859_1));
			commands.add(command);
			String host = exchange.getRequestHeaders().getFirst("Host");
			answer = (answer(command, body, length, host) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String answer(Map<String, String> command, byte[] body, int length, String host) {
		String key = command.get("FILE_NAME") + "\n" + command.get("FILE_INFO");
		Upload upload = uploads.get(key);
		String cmd = String.valueOf(command.get("CMD"));
		if (cmd.equals("query_file")) {
			if (upload == null || upload.held.size() == 0) {
				return "RES=1&STAT=0";
			}
			return "RES=1&STAT=1&UPLOAD_SIZE=" + upload.held.size();
		} else if (cmd.equals("send_file")) {
			int pos = Integer.parseInt(command.get("FILE_POS"));
			int len = Integer.parseInt(command.get("LEN"));
			if (upload == null) {
				upload = new Upload();
				uploads.put(key, upload);
			}
			if (pos != upload.held.size() || len != body.length - length) {
				return "RES=0";
			}
			upload.size = Long.parseLong(command.get("FILE_SIZE"));
			upload.held.write(body, length, len);
			return "RES=1";
		} else if (cmd.equals("upload_web")) {
			if (upload == null || upload.held.size() < upload.size || !isPicture(upload.held.toByteArray())) {
				return "RES=0";
			}
			String id = Integer.toString(nextId++);
			photos.put(id, new Photo(command.get("TITLE"), command.get("TAG"), upload.held.toByteArray()));
			return "RES=1&CMD=upload_web&FILE_NAME=" + encode(command.get("FILE_NAME"))
					+ "&PIC_URL=" + encode("http://" + host + "/pic/" + id) + "&TX_ID=" + id;
		}
		return "RES=0";
	}

	private static boolean isPicture(byte[] b) {
		boolean jpeg = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
		boolean png = b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
		return jpeg || png;
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> command = new HashMap<String, String>();
		for (String field : text.trim().split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				command.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return command;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static void main(String[] args) throws IOException {
		PhotoServer server = new PhotoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("PhotoServer: upload URL " + server.uploadUrl() + ", photos at http://127.0.0.1:"
				+ server.server.getAddress().getPort() + "/pic/<TX_ID>");
	}
}
