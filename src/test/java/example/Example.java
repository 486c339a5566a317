/*
 * Runs a Jetty server on port 8080 whose servlet returns a JSON name and time, with
 * ResponseCryptFilter in front. A first filter stamps each request's arrival time, and the servlet
 * sets cache key, cache use and the server-time field as request attributes.
 */
package example;

import com.google.gson.Gson;

import common.web.tools.filter.crypt.filter.ResponseCryptFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class Example extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The cache key comes from the "cache" parameter, so requests with the same value can
		// share a cached body.
		request.setAttribute("CacheKey", request.getParameter("cache"));
		request.setAttribute("UseCache", true);
		request.setAttribute("serverTimeField", "time");
		response.setContentType("application/json");
		// Gson quotes and escapes the name, giving null when it is missing.
		response.getWriter().write("{\"name\":" + new Gson().toJson(request.getParameter("name")) + ",\"time\":0}");
	}

	public static void main(String[] args) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		// Added before the crypt filter so the arrival time is already set when that filter runs.
		context.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
			request.setAttribute("RequestArrivalTime", System.currentTimeMillis());
			chain.doFilter(request, response);
		}), "/*", null);
		context.addFilter(ResponseCryptFilter.class, "/*", null);
		context.addServlet(Example.class, "/*");
		Server server = new Server(8080);
		server.setHandler(context);
		server.start();
		server.join();
	}
}
