// Part of the stand-in for the browser's servers, which can't be had (see StandInServer).
package com.mellario.standin;

import static com.mellario.standin.StandInServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session server (/sessionid, optype sessionget), the statistics server (/statistics, optype satistics) and
 * the statistics switch server (/staswitch, optype staswitch). A session id is made from a counter and a UUID and
 * lives for session.json's "expire" seconds; a request carrying an unknown or expired id is answered 491. The
 * switch reply is staswitch.json's staswitch/staspace. Received statistics records are kept in memory.
 */
public class SessionServices {

	/** Session id -> end of its validity (ms). */
	private static final Map<String, Long> sSessions = new ConcurrentHashMap<String, Long>();
	private static final List<String> sIssued = new ArrayList<String>();
	private static final List<JsonObject> sReceived = new ArrayList<JsonObject>();
	private static final List<String> sStatisticsCodes = new ArrayList<String>();
	private static final AtomicInteger sCounter = new AtomicInteger();

	public static void register(StandInServer server) {
		server.add("/sessionid", request -> sessionGet(server, request));
		server.add("/statistics", request -> {
			JsonObject reply = statistics(request);
			synchronized (sStatisticsCodes) {
				sStatisticsCodes.add(reply.get("code").getAsString());
			}
			return reply.toString();
		});
		server.add("/staswitch", request -> statisticsSwitch(server, request));
	}

	/** True while the id is one this server gave out and has not expired; other services may ask it too. */
	public static boolean valid(String sessionid) {
		Long end = sessionid == null ? null : sSessions.get(sessionid);
		return end != null && System.currentTimeMillis() < end;
	}

	/** The session ids given out so far, oldest first. */
	public static List<String> issued() {
		synchronized (sIssued) {
			return new ArrayList<String>(sIssued);
		}
	}

	/** The statistics records received so far, each with the session id it came under. */
	public static List<JsonObject> received() {
		synchronized (sReceived) {
			return new ArrayList<JsonObject>(sReceived);
		}
	}

	/** The codes /statistics answered so far, in order (200, 491, 500). */
	public static List<String> statisticsCodes() {
		synchronized (sStatisticsCodes) {
			return new ArrayList<String>(sStatisticsCodes);
		}
	}

	/** Forgets every session, as when they expire: the next request carrying one gets 491. */
	public static void endSessions() {
		sSessions.clear();
	}

	private static JsonObject reply(JsonObject request, String code) {
		JsonObject reply = new JsonObject();
		reply.add("tag", request.get("tag"));
		reply.addProperty("code", code);
		return reply;
	}

	private static String sessionGet(StandInServer server, JsonObject request) throws IOException {
		if (!"sessionget".equals(string(request, "optype")) || !request.has("info")) {
			return reply(request, "500").toString();
		}
		int expire = server.readJson("session.json").get("expire").getAsInt();
		String id = sCounter.incrementAndGet() + "-" + UUID.randomUUID();
		sSessions.put(id, System.currentTimeMillis() + expire * 1000L);
		synchronized (sIssued) {
			sIssued.add(id);
		}
		JsonObject reply = reply(request, "200");
		reply.addProperty("sessionid", id);
		reply.addProperty("expire", expire);
		return reply.toString();
	}

	private static JsonObject statistics(JsonObject request) {
		if (!"satistics".equals(string(request, "optype"))) {
			return reply(request, "500");
		}
		String sessionid = string(request, "sessionid");
		if (!valid(sessionid)) {
			return reply(request, "491");
		}
		JsonArray records = request.has("recordList") ? request.getAsJsonArray("recordList") : null;
		if (records == null || !request.has("recordCount")
				|| records.size() != request.get("recordCount").getAsInt()) {
			return reply(request, "500");
		}
		synchronized (sReceived) {
			for (JsonElement record : records) {
				JsonObject kept = record.getAsJsonObject().deepCopy();
				kept.addProperty("sessionid", sessionid);
				sReceived.add(kept);
			}
		}
		return reply(request, "200");
	}

	private static String statisticsSwitch(StandInServer server, JsonObject request) throws IOException {
		if (!"staswitch".equals(string(request, "optype"))) {
			return reply(request, "500").toString();
		}
		if (!valid(string(request, "sessionid"))) {
			return reply(request, "491").toString();
		}
		JsonObject data = server.readJson("staswitch.json");
		JsonObject reply = reply(request, "200");
		reply.addProperty("staswitch", data.get("staswitch").getAsString());
		reply.addProperty("staspace", data.get("staspace").getAsString());
		return reply.toString();
	}
}
