package com.mellario.standin;

import static com.mellario.standin.StandInServer.string;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the browser's servers, which can't be had: the push server (meta-data
 * push_server, path /push). A plain stand-in: it answers push.PushService's request (tag, optype
 * "browserPushNews", browserId, loginTime, sessionid) with the settings and news items that
 * data/push.json holds, shaped as PushService parses them (autoPush, pushInterval,
 * disablePushInterval, displayType, data: [{id, pushtype, title, content, url, pushtime}]).
 */
public class PushServices {

	public static void register(StandInServer server) {
		server.add("/push", request -> {
			JsonObject reply = server.readJson("push.json");
			reply.addProperty("tag", request.get("tag").getAsString());
			boolean push = "browserPushNews".equals(string(request, "optype"));
			reply.addProperty("code", push ? "200" : "500");
			// The first activation time: the one the client sends, or now on its first request.
			long loginTime = request.has("loginTime") ? request.get("loginTime").getAsLong() : 0;
			reply.addProperty("loginTime", loginTime > 0 ? loginTime : System.currentTimeMillis());
			return reply.toString();
		});
	}
}
