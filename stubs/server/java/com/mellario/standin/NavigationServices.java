/*
 * Part of the stand-in for the browser's servers, which can't be had: the navigation servers (grid page
 * update, list page update) and a plain stand-in for the ad server, answering from the data files in
 * stubs/server/data (grid/page<id>.xml, listpage.html, adverts.json).
 */
package com.mellario.standin;

import static com.mellario.standin.StandInServer.number;
import static com.mellario.standin.StandInServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * /grid: navigation.NavGridDao (page 1, the home grid) and tab.WebViewPageAdvertDao (page 3, the ad
 * block of web pages) send the same optype and tag; the page id tells them apart. /listpage:
 * navigation.NavListPage. /advert: advertisement.AdvertisementManager.
 */
public class NavigationServices {

	private static final Pattern PAGE = Pattern.compile("<page\\s+id=\"([^\"]*)\"\\s+version=\"(\\d+)\"");
	private static final Pattern LIST_META = Pattern.compile("<meta\\s+pageid=\"([^\"]*)\"\\s+pageversion=\"(\\d+)\"");

	public static void register(StandInServer server) {
		server.add("/grid", request -> grid(server, request));
		server.add("/listpage", request -> listPage(server, request));
		server.add("/advert", request -> advert(server, request));
	}

	/**
	 * The server's page of the requested id, in "data" with code 0 when its version is newer than the
	 * request's; code 200 (nothing newer) otherwise; 500 for another optype or an unknown page.
	 */
	public static String grid(StandInServer server, JsonObject request) throws IOException {
		JsonObject reply = reply(request);
		String id = string(request, "id");
		if (!"custbrwupdate".equals(string(request, "optype")) || id == null || !id.matches("\\d+")
				|| !server.data("grid/page" + id + ".xml").isFile()) {
			reply.addProperty("code", 500);
			return reply.toString();
		}
		String page = server.read("grid/page" + id + ".xml");
		Matcher m = PAGE.matcher(page);
		if (m.find() && Integer.parseInt(m.group(2)) > number(request, "version")) {
			reply.addProperty("code", 0);
			reply.addProperty("data", page);
		} else {
			reply.addProperty("code", 200);
		}
		return reply.toString();
	}

	/**
	 * The server's list page in "data" when its page id differs from the request's or its version is
	 * newer; empty data (nothing newer) otherwise; code 500 for another optype.
	 */
	public static String listPage(StandInServer server, JsonObject request) throws IOException {
		JsonObject reply = reply(request);
		if (!"listpageinfo".equals(string(request, "optype"))) {
			reply.addProperty("code", 500);
			return reply.toString();
		}
		String page = server.read("listpage.html");
		Matcher m = LIST_META.matcher(page);
		boolean newer = m.find() && (!m.group(1).equals(string(request, "id"))
				|| Integer.parseInt(m.group(2)) > number(request, "pageversion"));
		reply.addProperty("code", 200);
		reply.addProperty("data", newer ? page : "");
		return reply.toString();
	}

	/**
	 * What adverts.json holds for the requested ad block (type, expire, advs), with code 200; code 500
	 * for another optype or a block it does not hold.
	 */
	public static String advert(StandInServer server, JsonObject request) throws IOException {
		JsonObject reply = reply(request);
		JsonObject blocks = server.readJson("adverts.json").getAsJsonObject("blocks");
		String block = string(request, "advblockid");
		if (!"advert".equals(string(request, "optype")) || block == null || !blocks.has(block)) {
			reply.addProperty("code", 500);
			return reply.toString();
		}
		reply.addProperty("code", 200);
		for (java.util.Map.Entry<String, JsonElement> field : blocks.getAsJsonObject(block).entrySet()) {
			reply.add(field.getKey(), field.getValue());
		}
		return reply.toString();
	}

	/** A reply that mirrors the request's tag. */
	private static JsonObject reply(JsonObject request) {
		JsonObject reply = new JsonObject();
		reply.addProperty("tag", string(request, "tag"));
		return reply;
	}
}
