/*
 * Stand-in for the speed test at sip.voip.example:38080/speedtest/speedtest.php: reads the whole
 * upload, measures its size over the time it took, and answers "upspeed=<kbit/s>".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class SpeedTestServer implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long start = System.nanoTime();
		int size = StandIns.readAll(exchange.getRequestBody()).length;
		long micros = Math.max(1, (System.nanoTime() - start) / 1000);
		long kbits = size * 8L * 1000 / micros;
		StandIns.reply(exchange, 200, ("upspeed=" + kbits + "\n").getBytes("UTF-8"));
	}
}
