package com.obratia;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.rules.ExternalResource;

/** A statistics server on localhost for tests: obratia.stat.url points at it; it keeps each request's query. */
public class StatRecorder extends ExternalResource
{
	private final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
	private HttpServer server;

	@Override
	protected void before() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/stat", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("obratia.stat.url", "http://localhost:" + server.getAddress().getPort() + "/stat");
	}

	@Override
	protected void after()
	{
		server.stop(0);
		System.clearProperty("obratia.stat.url");
	}

	/** The next request's query, or null when none comes within the given milliseconds. */
	public String next(long millis) throws InterruptedException
	{
		return queries.poll(millis, TimeUnit.MILLISECONDS);
	}
}
