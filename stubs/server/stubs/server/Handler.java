// Stand-in backend server: one endpoint's code (see StandInServer.route / prefix).
package stubs.server;

/**
 * Answers one request. Return a fastjson JSONObject (sent as application/json), a String (sent as
 * text/html; charset utf-8), a byte[] (sent with a content type from the path's extension), or
 * null (404). Throw Reply.fail(code, msg) to answer {"code":code,"msg":msg}.
 */
public interface Handler {
	Object handle(Req r) throws Exception;
}
