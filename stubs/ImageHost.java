/*
 * Stand-in for the comic's image server, which can't be reached here. It serves
 * /time/N.png for every frame N from 1 to 3102 that data/time.csv names: a PNG made for that
 * frame, with a 2-pixel border, a top fill colour and a bottom fill colour that change from frame
 * to frame. Any other path gets 404. Start: java stubs/ImageHost.java [port], by default 8765.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ImageHost {

	private static final Pattern FRAME_PATH = Pattern.compile("/time/([0-9]{1,4})\\.png");
	private static final int TOTAL_FRAMES   = 3102;
	private static final int WIDTH          = 200;
	private static final int HEIGHT         = 100;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ImageHost::handle);
		server.start();
		System.out.println("Image host on http://localhost:" + port + "/time/N.png");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Matcher m = FRAME_PATH.matcher(exchange.getRequestURI().getPath());
		int frame = m.matches() ? Integer.parseInt(m.group(1)) : 0;
		if (frame < 1 || frame > TOTAL_FRAMES) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] png = framePng(frame);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(png);
		}
	}

	// The hue steps 37 degrees a frame; the bottom half is the complementary, darker hue.
	private static byte[] framePng(int frame) throws IOException {
		float hue = (frame * 37 % 360) / 360f;
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.getHSBColor(hue, 0.5f, 1f));
		g.fillRect(2, 2, WIDTH - 4, HEIGHT / 2 - 2);
		g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.8f, 0.5f));
		g.fillRect(2, HEIGHT / 2, WIDTH - 4, HEIGHT / 2 - 2);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
