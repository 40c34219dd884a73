/*
 * Exposes the same call path as a servlet: the request body goes to the RequestHandler, and its
 * reply is serialized, compressed and written to the response stream. The handler must be set
 * before requests arrive.
 */
package de.altania.jarmi.server;

import de.altania.jarmi.common.Response;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JarmiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private RequestHandler requestHandler;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET is routed to the POST logic, so both methods accept a call body.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Response response = requestHandler.handle(req.getInputStream());

		byte[] responseData = requestHandler.serialize(response);
		responseData = requestHandler.compress(responseData);
		requestHandler.writeResponse(resp.getOutputStream(), responseData);
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}
}
