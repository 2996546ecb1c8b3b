/*
 * Stand-in for the app's outside servers, on port 80 of this machine (the JVM's hosts file,
 * stubs/server/hosts, points their names here). It serves the files under stubs/server/www by
 * host name and path, checks and keeps crash reports posted to the bug server, and plays
 * Oddcast's video generator: a submission gets a request id, the status call reports rising
 * progress on successive polls and then a movie URL it serves; a picture that is not a JPEG ends
 * in error 201, and a video id that is none of the three scenes is refused with status 104.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class StandInServer {
	private static final File WWW = new File(System.getProperty("standin.www", "stubs/server/www"));
	private static StandInServer gServer;

	/** Crash reports that passed the frame and CRC check, oldest first. */
	private final List<String> fReports = new ArrayList<String>();
	/** Oddcast jobs by request id: whether the picture was a JPEG, and how often it was polled. */
	private final Map<String, int[]> fJobs = new HashMap<String, int[]>();

	public static void main(String[] args) throws IOException {
		new StandInServer().listen(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("stand-in server on port " + (args.length > 0 ? args[0] : "80"));
	}

	/** Starts the server in this JVM unless one is listening already. */
	public static synchronized void ensureRunning() {
		if (gServer == null) {
			try {
				StandInServer server = new StandInServer();
				server.listen(80);
				gServer = server;
			} catch (BindException e) {
				// Already listening, started by this JVM under another class loader.
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void listen(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (host.equals("bugs.example") && path.equals("/webharness/bug")) {
				bugReport(ex, body);
			} else if (host.equals("host.oddcast.com") && path.equals("/api/vsgen.php")) {
				submit(ex, query == null ? "" : query.replaceFirst("^vid=", ""), body);
			} else if (host.equals("host.oddcast.com") && path.equals("/api/vsgenstatus.php")) {
				status(ex, query == null ? "" : query.replaceFirst("^rid=", ""));
			} else {
				serveFile(ex, new File(new File(WWW, host), path));
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(WWW.getCanonicalPath())) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		String name = f.getName();
		String type = name.endsWith(".json") ? "application/json"
				: name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		reply(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	/**
	 * A report is Base64 of [0xfe1f0de1, 1, CRC32 of the text, the text]; GET gives the last one.
	 */
	private void bugReport(HttpExchange ex, byte[] body) throws IOException {
		synchronized (fReports) {
			if (ex.getRequestMethod().equals("GET")) {
				if (fReports.isEmpty()) {
					reply(ex, 404, "text/plain", "no report");
				} else {
					reply(ex, 200, "text/plain", fReports.get(fReports.size() - 1));
				}
				return;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body)));
				int magic = in.readInt();
				int version = in.readInt();
				int crc = in.readInt();
				byte[] text = in.readAllBytes();
				CRC32 check = new CRC32();
				check.update(text);
				if (magic != 0xfe1f0de1 || version != 1 || crc != (int) check.getValue()) {
					reply(ex, 400, "text/plain", "bad frame or CRC");
					return;
				}
				fReports.add(new String(text, StandardCharsets.UTF_8));
				reply(ex, 200, "text/plain", "OK");
			} catch (IllegalArgumentException | IOException e) {
				reply(ex, 400, "text/plain", "not a report: " + e);
			}
		}
	}

	private void submit(HttpExchange ex, String vid, byte[] picture) throws IOException {
		if (!vid.matches("[123]")) {
			reply(ex, 200, "text/xml", "<VSGEN STATUS=\"104\"/>");
			return;
		}
		boolean jpeg = picture.length > 3 && (picture[0] & 0xff) == 0xff && (picture[1] & 0xff) == 0xd8
				&& (picture[2] & 0xff) == 0xff;
		String rid;
		synchronized (fJobs) {
			rid = Integer.toString(1000 + fJobs.size());
			fJobs.put(rid, new int[] { jpeg ? 1 : 0, 0 });
		}
		reply(ex, 200, "text/xml", "<VSGEN STATUS=\"0\" RID=\"" + rid + "\"/>");
	}

	private void status(HttpExchange ex, String rid) throws IOException {
		String answer;
		synchronized (fJobs) {
			int[] job = fJobs.get(rid);
			if (job == null) {
				answer = "STATUS=\"203\"";
			} else if (job[0] == 0) {
				answer = "STATUS=\"201\"";
			} else if (++job[1] < 4) {
				answer = "STATUS=\"1\" PROGRESS=\"" + (job[1] * 25) + "%\"";
			} else {
				answer = "STATUS=\"2\" VID=\"http://host.oddcast.com/movies/movie.mp4?rid=" + rid + "\"";
			}
		}
		reply(ex, 200, "text/xml", "<VSGENSTATUS " + answer + "/>");
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
