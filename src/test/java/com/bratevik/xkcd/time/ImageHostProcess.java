/*
 * Starts the stand-in image host in stubs/ for the tests when nothing answers on its port yet;
 * data/time.csv names it by default.
 */
package com.bratevik.xkcd.time;

import java.io.IOException;
import java.net.Socket;

final class ImageHostProcess {

	static final String BASE_URL = "http://localhost:8765";

	static synchronized void ensureStarted() throws Exception {
		if (answers())
			return;
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ImageHost.java", "8765").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
		for (int i = 0; i < 300 && !answers(); i++)
			Thread.sleep(100);
	}

	private static boolean answers() {
		try (Socket socket = new Socket("localhost", 8765)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
