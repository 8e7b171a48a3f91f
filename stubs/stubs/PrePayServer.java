package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the merchant's pre-pay server, which is absent here. It listens on 127.0.0.1 and
 * computes its answer from the posted form params: on WX_PATH the JSON object that WeChat pay takes
 * (appid, partnerid, prepayid, package, noncestr, timestamp, sign), on ALI_PATH an Alipay order
 * string (the posted pairs with a sign). Started with a token, it answers 401 to a request whose
 * Authorization header is not that token.
 */
public class PrePayServer {

	public static final String WX_PATH = "/prepay/wx";
	public static final String ALI_PATH = "/prepay/ali";
	private static final String APP_ID = "wx5f3c9a1b2d4e6f70";
	private static final String PARTNER_ID = "1900000109";
	private static final String MERCHANT_KEY = "merchant-key";

	private final HttpServer mServer;
	private final String mToken;
	/** The form params of the last request that was answered. */
	public volatile String lastParams;
	/** The body of the last answer. */
	public volatile String lastAnswer;

	public PrePayServer(int port, String token) throws IOException {
		mToken = token;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/prepay/", this::handle);
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer = "";
		if (mToken != null && !mToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else {
			String params = read(exchange.getRequestBody());
			Map<String, String> order = new TreeMap<>();
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					order.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			answer = ALI_PATH.equals(exchange.getRequestURI().getPath()) ? aliAnswer(order) : wxAnswer(order);
			lastParams = params;
			lastAnswer = answer;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String wxAnswer(Map<String, String> order) {
		Map<String, String> fields = new TreeMap<>();
		fields.put("appid", APP_ID);
		fields.put("partnerid", PARTNER_ID);
		fields.put("prepayid", "wx" + md5(PARTNER_ID + order).substring(0, 28));
		fields.put("package", "Sign=WXPay");
		fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		fields.put("sign", sign(fields));
		return new JSONObject(fields).toString();
	}

	private static String aliAnswer(Map<String, String> order) {
		return join(order) + "&sign=" + sign(order);
	}

	/** MD5 over the sorted fields and the merchant key, in upper case. */
	private static String sign(Map<String, String> fields) {
		return md5(join(fields) + "&key=" + MERCHANT_KEY).toUpperCase();
	}

	private static String join(Map<String, String> fields) {
		StringBuilder pairs = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			pairs.append(pairs.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
		}
		return pairs.toString();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
