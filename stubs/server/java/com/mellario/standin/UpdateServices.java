package com.mellario.standin;

import static com.mellario.standin.StandInServer.string;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the browser's servers, which can't be had: the application update server
 * (meta-data apk_update_server, path /apkupdate). It answers update.UpdateAppRequest's request (tag,
 * optype "apkupdate", appid, appversion, browserid, browserver, firsttime, language) from
 * data/apkupdate.json, the newest release (appid, browserver, browsername, updatetype, updatemsg,
 * updateurl), always sent: for the same appid and an older browserver in the request, code 200 (update
 * it); otherwise code 201 (nothing newer). Every reply has the server time (servertime), which the client
 * keeps as its first request time.
 */
public class UpdateServices {

	public static void register(StandInServer server) {
		server.add("/apkupdate", request -> {
			JsonObject reply = new JsonObject();
			reply.addProperty("tag", request.get("tag").getAsString());
			reply.addProperty("servertime", System.currentTimeMillis());
			if (!"apkupdate".equals(string(request, "optype")) || !request.has("browserver")) {
				reply.addProperty("code", 500);
				return reply.toString();
			}
			JsonObject release = server.readJson("apkupdate.json");
			boolean newer = request.get("appid").getAsInt() == release.get("appid").getAsInt()
					&& request.get("browserver").getAsInt() < release.get("browserver").getAsInt();
			for (String key : release.keySet()) {
				reply.add(key, release.get(key));
			}
			reply.addProperty("code", newer ? 200 : 201);
			return reply.toString();
		});
	}
}
