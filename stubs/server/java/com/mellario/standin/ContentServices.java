// Part of the stand-in for the browser's servers, which can't be had (see StandInServer).
package com.mellario.standin;

import static com.mellario.standin.StandInServer.number;
import static com.mellario.standin.StandInServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The remote content servers: hot words and recommended links for the input screen (update.HotWordRequest,
 * RecommendedUrlRequest: a bare JSON array), the page info (update.OtherUrlsUpdateRequest: home page, search
 * engine, splash logos served under /files/), and the APN and video URL lists (apnurl.ApnUrlManager,
 * videourl.VideoUrlManager: {tag, code, links: [{url}]}), and the skin list (/wallpaper). Each reply is built
 * from the request and the data files hotwords.json, recommend.json, pageinfo.json, apnurls.json,
 * videourls.json and skins.json.
 */
public class ContentServices {

	public static void register(StandInServer server) {
		server.add("/hotword", request -> list(server, request, "hotWords", "hotwords.json", "hotWords"));
		server.add("/recommend", request -> list(server, request, "hotLinks", "recommend.json", "links"));
		server.add("/pageinfo", request -> pageInfo(server, request));
		server.add("/apnurl", request -> urls(server, request, "apnurl", "apnurls.json"));
		server.add("/videourl", request -> urls(server, request, "videourl", "videourls.json"));
		server.add("/wallpaper", request -> skins(server, request));
	}

	/** The input screen's lists come back as a bare array; a request of another kind gets code 500. */
	private static String list(StandInServer server, JsonObject request, String optype, String file, String key)
			throws IOException {
		if (!optype.equals(string(request, "optype"))) {
			return error(request);
		}
		return server.readJson(file).getAsJsonArray(key).toString();
	}

	/**
	 * The page info is sent only when the data's version is newer than the version the client asks with;
	 * otherwise the reply carries no settings. Logo URLs point at /files/ and only at files that are there.
	 */
	private static String pageInfo(StandInServer server, JsonObject request) throws IOException {
		if (!"pageinfo".equals(string(request, "optype"))) {
			return error(request);
		}
		JsonObject data = server.readJson("pageinfo.json");
		JsonObject reply = reply(request, 200);
		if (data.get("version").getAsInt() > number(request, "version")) {
			reply.add("homeweburl", data.get("homeweburl"));
			reply.add("searchengine", data.get("searchengine"));
			addFileUrl(server, reply, "logourl", data, "logo");
			addFileUrl(server, reply, "limitwelcomeurl", data, "limitlogo");
			reply.add("limitlogostarttime", data.get("limitlogostarttime"));
			reply.add("limitlogoendtime", data.get("limitlogoendtime"));
		}
		return reply.toString();
	}

	/** The APN or video URL list: each listed URL as {"url": ...}; code 500 when the data holds no list. */
	private static String urls(StandInServer server, JsonObject request, String optype, String file)
			throws IOException {
		JsonObject data = server.readJson(file);
		if (!optype.equals(string(request, "optype")) || !data.has("links")) {
			return error(request);
		}
		JsonArray links = new JsonArray();
		for (JsonElement url : data.getAsJsonArray("links")) {
			JsonObject link = new JsonObject();
			link.add("url", url);
			links.add(link);
		}
		JsonObject reply = reply(request, 200);
		reply.add("links", links);
		return reply.toString();
	}

	/**
	 * The skin list (skin.SkinListDownloadServer): a one-element array whose object carries the skins of
	 * skins.json as JSON text in "data", each picture as its URL under /files/; 491 for a session this server
	 * did not give or that has ended, 500 for another optype.
	 */
	private static String skins(StandInServer server, JsonObject request) throws IOException {
		JsonObject reply;
		if (!"browserWallpaper".equals(string(request, "optype"))) {
			reply = reply(request, 500);
		} else if (!SessionServices.valid(string(request, "sessionid"))) {
			reply = reply(request, 491);
		} else {
			reply = reply(request, 200);
			JsonArray skins = server.readJson("skins.json").getAsJsonArray("skins");
			for (JsonElement skin : skins) {
				for (String key : new String[] { "micoImage", "image" }) {
					skin.getAsJsonObject().addProperty(key, fileUrl(skin.getAsJsonObject().get(key).getAsString()));
				}
			}
			reply.addProperty("data", skins.toString());
		}
		JsonArray replies = new JsonArray();
		replies.add(reply);
		return replies.toString();
	}

	private static void addFileUrl(StandInServer server, JsonObject reply, String key, JsonObject data,
			String fileKey) {
		if (data.has(fileKey) && server.data("files/" + data.get(fileKey).getAsString()).isFile()) {
			reply.addProperty(key, fileUrl(data.get(fileKey).getAsString()));
		}
	}

	/** The URL under which this server serves the file of files/. */
	private static String fileUrl(String name) {
		return "http://127.0.0.1:" + StandInServer.PORT + "/files/" + name;
	}

	private static JsonObject reply(JsonObject request, int code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("tag", string(request, "tag"));
		reply.addProperty("code", code);
		return reply;
	}

	private static String error(JsonObject request) {
		return reply(request, 500).toString();
	}
}
