/*
 * Stand-in for blog.cz, which can't be reached: serves blogs' pages from a folder.
 * It is an HTTP proxy on 127.0.0.1 that answers a request for http://NAME.blog.cz/PATH
 * with the file PAGES_DIR/NAME/PATH (its index.html where that is a folder), or 404.
 *
 * Start:  java stubs/blogcz/BlogCzServer.java PAGES_DIR PORT
 * Use:    java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar target/torrito.jar BlogCzParser NAME out.wxr
 */
package blogcz;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class BlogCzServer {

	public static void main(String[] args) throws IOException {
		ServerSocket server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("blog.cz stand-in serving " + args[0] + " at 127.0.0.1:" + server.getLocalPort());
	}

	/**
	 * Listens on the port (0 for any free one) until the returned socket is closed.
	 */
	public static ServerSocket start(File pages, int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					answer(socket, pages);
				} catch (IOException e) {
					// connection lost or server closed
				}
			}
		}).start();
		return server;
	}

	static void answer(Socket socket, File pages) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		// request line through a proxy: GET http://NAME.blog.cz/PATH HTTP/1.1 (PATH may be empty)
		String url = in.readLine().split(" ")[1].replaceFirst("^http://", "");
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			// headers are not needed
		}
		int slash = url.indexOf('/');
		String name = (slash < 0 ? url : url.substring(0, slash)).replaceFirst("\\.blog\\.cz$", "");
		File file = new File(new File(pages, name), slash < 0 ? "" : url.substring(slash));
		if (file.isDirectory()) file = new File(file, "index.html");

		OutputStream out = socket.getOutputStream();
		if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(body);
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
		}
		out.flush();
	}
}
